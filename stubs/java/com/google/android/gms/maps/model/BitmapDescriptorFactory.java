// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.BitmapDescriptorFactory: a plain local replacement, see README.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
