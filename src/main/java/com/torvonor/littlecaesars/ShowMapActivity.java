/*
 * Shows a map of branches. With a BranchInfo in the intent, it marks only that branch, opens its
 * info window and zooms to it at level 16. The "fromInstore" flag then picks a layout themed with
 * the branch colour and a back button; otherwise a standard layout is used, whose info window
 * opens the in-store screen. Without a branch, it centres on the user's current location and marks
 * either every site in allSites ("fromNearby") or every branch of each stored membership. Marker
 * ids are recorded in mBranches so the activity's own click callbacks can resolve the tapped
 * branch.
 */
package com.torvonor.littlecaesars;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShowMapActivity extends MenuActivity implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	 /**
	  * Key under which callers pass a Parcelable BranchInfo; leaving it out selects the
	  * multi-branch view.
	  */
	 public static final String EXTRA_BRANCH_INFO = "com.torvonor.littlecaesars.mapBranchInfo";
	 
	private GoogleMap mMap;
	private BranchInfo mBrInfo;
	private TorvoNorApplicationClass appState;
	/**
	 * Maps marker id to branch; it is created only in the multi-branch path, before any markBranch
	 * call.
	 */
	private Map<String, BranchInfo> mBranches;

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Adds a single marker at latitude 0, longitude 0.
	 * <p>
	 * Expects {@link #mMap} to be non-null.
	 */
	private void setUpMap() {
		mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(
				"Marker"));
	}

	/**
	 * Adds a titled marker and records it in mBranches, so mMap and mBranches must already be set.
	 */
	private void markBranch(BranchInfo branch) {
		double bLat = branch.getBranchLat();
		double bLong = branch.getBranchLong();
		Marker marker = mMap.addMarker(new MarkerOptions().position(
				new LatLng(bLat, bLong)).title(branch.getBranchName()));
		mBranches.put(marker.getId(), branch);
		UtilFunctions.logIfDebug("ShowMapActivity", "added location: lat = " + bLat + " long = "
				+ bLong);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		disableMenu();
		mBrInfo = getIntent().getParcelableExtra(EXTRA_BRANCH_INFO);
		// The in-store variant sets its layout directly; the other goes through setActLayout.
		if (getIntent().getBooleanExtra("fromInstore", false))
			setContentView(R.layout.instore_club_map);
		else
			setActLayout(R.layout.club_map);

		setKeepLocationActive(true);
		
		appState = ((TorvoNorApplicationClass) getApplication());
		// When the fragment yields no map, all map setup below is skipped.
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		if (mMap != null) {
			if (mBrInfo != null) {
				double bLat = mBrInfo.getBranchLat();
				double bLong = mBrInfo.getBranchLong();
				Marker marker = mMap.addMarker(new MarkerOptions().position(
						new LatLng(bLat, bLong)).title(mBrInfo.getBranchName()));
				marker.showInfoWindow();
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						bLat, bLong), 16));
				
				if (getIntent().getBooleanExtra("fromInstore", false)) {
					findViewById(R.id.topBarLayout).setBackgroundColor(mBrInfo.getColor1());
					FontableTextView siteNameTxt = (FontableTextView) findViewById(R.id.spotNameTxt);
					// 24 density-independent units converted to pixels, e.g. 48 at density 2.
					siteNameTxt.setFitToWidth(24 * getResources()
							.getDisplayMetrics().density);
					siteNameTxt.setText(mBrInfo.getBranchName());
					
					ImageView backArrow = (ImageView) findViewById(R.id.exitBtn);
					UtilFunctions.buttonEffect(backArrow,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									finish();
								}
							});
				} else {
					String siteName = mBrInfo.getBranchName();
					setTopBarTitle(siteName);
	
					// A dedicated listener is used here because mBranches doesn't exist in the
					// single-branch path.
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						
						@Override
						public void onInfoWindowClick(Marker marker) {
							TorvoNorApplicationClass appState = ((TorvoNorApplicationClass) getApplicationContext());
							appState.startInStore(mBrInfo, ShowMapActivity.this);
						}
					});
				}
			} else {
				Location myLoc = appState.locListener.getLocation();
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						myLoc.getLatitude(), myLoc.getLongitude()), 16));
				mMap.setMyLocationEnabled(true);
				mBranches = new HashMap<String, BranchInfo>();
				if (getIntent().getBooleanExtra("fromNearby", false)) {
					for (BranchInfo branch : appState.allSites) {
						markBranch(branch);
					}
				} else {
					for (JSONObject club : appState.memberships.values()) {
						// Each membership is parsed in its own try block, so one failing entry
						// doesn't stop the rest from being marked.
						try {
							for (BranchInfo branch : new MembershipInfo(club)
									.getBranches()) {
								markBranch(branch);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				mMap.setOnMarkerClickListener(this);
				mMap.setOnInfoWindowClickListener(this);
			}
			UtilFunctions.logIfDebug("ShowMapActivity", "Finished Attaching Map!");
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Returning false keeps the map's default handling as well, which also centres the camera
		// on the marker.
		return (false);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		UtilFunctions.logIfDebug("ShowMapActivity", "onInfoWindowClick! id = " + marker.getId());

		TorvoNorApplicationClass appState = ((TorvoNorApplicationClass) getApplicationContext());
		// Every marker in this path came from markBranch, so its id is in mBranches.
		appState.startInStore(mBranches.get(marker.getId()), this);
	}
}
