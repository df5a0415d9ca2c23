// Stand-in for Google Maps' BitmapDescriptor: a marker's icon, which the map stand-in never draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
