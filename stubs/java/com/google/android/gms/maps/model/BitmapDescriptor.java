// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor:
// a plain local replacement, see README.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
