// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings: a plain
// local replacement, see README. No controls are drawn, so the setting is not kept.
package com.google.android.gms.maps;

public class UiSettings {
	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
