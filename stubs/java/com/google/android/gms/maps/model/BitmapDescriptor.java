// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor:
// a plain local replacement, see README. Nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
