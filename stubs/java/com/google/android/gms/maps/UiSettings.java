// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings: a plain
// local replacement, see README.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
