// Stand-in for Google Maps' CameraUpdate: a change that GoogleMap.moveCamera applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current);
}
