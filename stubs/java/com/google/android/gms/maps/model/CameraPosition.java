// Stand-in for the Google Play services class com.google.android.gms.maps.model.CameraPosition: a
// plain local replacement, see README.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
