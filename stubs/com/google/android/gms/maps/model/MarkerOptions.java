// Stand-in for Google Maps' MarkerOptions: what a marker is made with; nothing is drawn, so only
// the title and snippet of its info window are kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	String title;
	String snippet;

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
