// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker: a plain
// local replacement, see README. The app calls getId and showInfoWindow; getTitle, getPosition and
// isInfoWindowShown are only for a test (directly or through GoogleMap.clickMarker/clickInfoWindow).
package com.google.android.gms.maps.model;

public final class Marker {
	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;
	private boolean mInfoWindowShown;

	/** Made by GoogleMap.addMarker. */
	public Marker(String id, MarkerOptions options) {
		mId = id;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
