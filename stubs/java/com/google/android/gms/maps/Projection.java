// Stand-in for the Google Play services class com.google.android.gms.maps.Projection: a plain
// local replacement, see README.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A linear projection around the camera target, which sits at the centre point: 256 * 2^zoom / 360
 * dp per degree of longitude, and that divided by cos(latitude of the target) per degree of
 * latitude (the Mercator scale at the target). The two methods are inverses.
 */
public class Projection {
	private final LatLng mTarget;
	private final int mCenterX;
	private final int mCenterY;
	private final double mPxPerDegLng;
	private final double mPxPerDegLat;

	Projection(CameraPosition camera, int centerX, int centerY, float density) {
		mTarget = camera.target;
		mCenterX = centerX;
		mCenterY = centerY;
		mPxPerDegLng = 256 * Math.pow(2, camera.zoom) / 360 * density;
		mPxPerDegLat = mPxPerDegLng / Math.cos(Math.toRadians(mTarget.latitude));
	}

	public Point toScreenLocation(LatLng location) {
		long x = mCenterX + Math.round((location.longitude - mTarget.longitude) * mPxPerDegLng);
		long y = mCenterY - Math.round((location.latitude - mTarget.latitude) * mPxPerDegLat);
		return new Point((int) x, (int) y);
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(mTarget.latitude - (point.y - mCenterY) / mPxPerDegLat,
				mTarget.longitude + (point.x - mCenterX) / mPxPerDegLng);
	}
}
