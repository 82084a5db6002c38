// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap: a plain local
// replacement, see README. It keeps markers, camera and listeners; nothing is drawn. Only a test
// calls getMarkers, getCameraPosition and isMyLocationEnabled (to read what the device would show)
// and clickMarker and clickInfoWindow (to play the user's taps); the app does not.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera moves and animations take effect at once: the camera-change listener and the animation's
 * onFinish are called before they return. The map counts as loaded once its view is attached.
 */
public class GoogleMap {
	private final SupportMapFragment mFragment;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapLoadedCallback mMapLoadedCallback;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private boolean mMyLocationEnabled;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mMarkers.size(), options);
		mMarkers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = new CameraPosition(update.target, update.zoom);
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mMapLoadedCallback = callback;
		if (callback == null) {
			return;
		}
		Runnable loaded = new Runnable() {
			@Override
			public void run() {
				if (mMapLoadedCallback == callback) {
					mMapLoadedCallback = null;
					callback.onMapLoaded();
				}
			}
		};
		View view = mFragment.getView();
		if (view != null) {
			view.post(loaded);
		} else {
			new Handler(Looper.getMainLooper()).post(loaded);
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** The centre of the map view shows the camera target. */
	public Projection getProjection() {
		View view = mFragment.getView();
		Resources res = view != null ? view.getResources() : Resources.getSystem();
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		return new Projection(mCamera, width / 2, height / 2, res.getDisplayMetrics().density);
	}

	/** For a test: the markers in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	/**
	 * For a test: the user taps marker. Unless the click listener consumes it, the marker's
	 * info window opens and the camera centres on it.
	 */
	public void clickMarker(Marker marker) {
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
		mCamera = new CameraPosition(marker.getPosition(), mCamera.zoom);
		cameraChanged();
	}

	/** For a test: the user taps the open info window of marker. */
	public void clickInfoWindow(Marker marker) {
		if (!marker.isInfoWindowShown()) {
			throw new IllegalStateException("the info window of " + marker.getId() + " is not shown");
		}
		if (mInfoWindowClickListener != null) {
			mInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	private void cameraChanged() {
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
	}
}
