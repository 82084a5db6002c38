// Stand-in for the Google Play services class com.google.android.gms.maps.model.LatLng: a plain
// local replacement, see README.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
