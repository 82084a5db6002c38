/*
 * Shows a map of branch sites taken from the application object and lets the user pick an area
 * type and look at the area around the map centre. Markers are placed once by setupMap. It is
 * called from onResume when appState.mapSitesValid is already set, or from the location-update
 * broadcast registered in onCreate. After the map loads, the camera animates to the current
 * location. When that animation ends or is cancelled, a touch listener swaps the boundary hint for
 * the distance panel, and a camera listener recomputes the radius and the number of sites inside
 * it on every move.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class CreateAreaActivity extends FragmentActivity 
{
	private GoogleMap mMap;
	private boolean mMapIsSet = false;
	private boolean mMapWasTouched = false;
	
	private TorvoNorApplicationClass appState;

	private TextView mHomeTxt;
	private TextView mWorkTxt;
	private TextView mOtherTxt;
	
	/**
	 * Highlights the touched label and resets the other two. Returning false leaves the event
	 * unconsumed, and this runs for every touch event, not just the first.
	 */
	private View.OnTouchListener mAreaTypeListener = new View.OnTouchListener() 
	{
		public boolean onTouch(View v, MotionEvent ev) 
		{
			switch(v.getId())
			{
				case R.id.homeTxt:
					mWorkTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					mOtherTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					break;
				case R.id.workTxt:
					mHomeTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					mOtherTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					break;
				case R.id.otherTxt:
					mWorkTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					mHomeTxt.setBackgroundResource(R.drawable.rounded_rectangle_white);
					break;
			}

			v.setBackgroundResource(R.drawable.rounded_rectangle_white_selected);
			return false;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// We access our site info from the application class. However, this info
			//  is only set if the app already updated with location
			// If 'valid' is set, the app has updated
			setupMap();
		}
	};
	
	private void setupMap()
	{
		// The flag keeps markers and callbacks from being added twice when both onResume and the
		// broadcast reach this method.
		if (mMapIsSet == false)
		{
			mMapIsSet = true;
			
			for (BranchInfo branch : appState.mapSites)
			{
				markBranch(branch);
			}
			
			mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() 
			{
				@Override
				public void onMapLoaded() 
				{
					// Move camera to current location - this is initial setup for user
					Location myLoc = appState.locListener.getLocation();

					// getLocation must return a non-null fix here, since myLoc is used directly.
					// Both animations target zoom 15.
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(myLoc.getLatitude(),myLoc.getLongitude()),15));
					
					// The callback on this second animation is what installs the touch and camera
					// listeners.
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(myLoc.getLatitude(),myLoc.getLongitude()),15),new GoogleMap.CancelableCallback() 
					{
						
						@Override
						public void onFinish()
						{
                            (findViewById(R.id.touchableView)).setOnTouchListener(new View.OnTouchListener() 
                            {
                            	@Override
								public boolean onTouch(View v,MotionEvent evt) 
                            	{
                            		// Only the first touch swaps the views; later touches pass
                            		// straight through because the flag stays true.
                            		if (mMapWasTouched == false)
                            		{
                            			findViewById(R.id.adjustBoundaryTxt).setVisibility(View.GONE);
                            			findViewById(R.id.placesDistanceLayout).setVisibility(View.VISIBLE);
                            			mMapWasTouched = true;
                            		}
									return false;
								}
                            });  
							
							final TextView radiusTxt    = ((TextView)findViewById(R.id.radiusTxt));
							final TextView numPlacesTxt = ((TextView)findViewById(R.id.numPlacesTxt));
							
				            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
				            {
								@Override
								public void onCameraChange(CameraPosition cameraPosition) 
								{
									Point mapCenter = mMap.getProjection().toScreenLocation(cameraPosition.target);
									
									UtilFunctions.logIfDebug("CreateAreaActivity", "onCameraChange. zoom = " + cameraPosition.zoom + " long = " + cameraPosition.target.longitude + " lat = " + cameraPosition.target.latitude);
									
									// The radius is the ground distance from the centre to a
									// screen point 176 pixels straight below it, so it grows as
									// the user zooms out.
									Point radiusEdge = new Point(mapCenter.x, mapCenter.y + 176);
									
									LatLng radiusEdgeLatLng = mMap.getProjection().fromScreenLocation(radiusEdge);
									
									long rad = LocationPollerService.distanceInMeters(cameraPosition.target.latitude, cameraPosition.target.longitude, radiusEdgeLatLng.latitude, radiusEdgeLatLng.longitude);
									
									UtilFunctions.logIfDebug("CreateAreaActivity", "onCameraChange. centerX = " + mapCenter.x + " centerY = " + mapCenter.y + " radius = " + rad);
									
									radiusTxt.setText(metersToFeet(rad));
									
									// Counted against the same radius just shown, so the text and
									// the count always match.
									int numPlaces = countSitesInRadius(rad,cameraPosition.target);
									numPlacesTxt.setText(String.valueOf(numPlaces) + " places");
								}
				            });
						}
						
						// A touch or pan that cancels the animation still needs the listeners.
						@Override
						public void onCancel() {
							onFinish();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Converts metres to feet, switching to miles with one decimal once the feet exceed 1000. 300
	 * m gives 984 ft. 400 m gives 1312 ft, so it becomes round(400/160.0) = 3 tenths, shown as
	 * "0.3 miles". Dividing by 160 gives tenths of a mile.
	 */
	private static String metersToFeet(long dist)
	{
		long distFt = Math.round(dist/0.3048);
		
		String s;
		// in case distance is huge, show in miles		
		if (distFt > 1000)
		{
			long distInMilesx10 = Math.round(dist/160.0);
			double distInMiles = distInMilesx10/10.0;
			s = String.valueOf(distInMiles) + " miles";
		}
		else
		{
			s = String.valueOf(distFt) + " ft";
		}
		
		return s;
	}
	
	/**
	 * Scans every site, and a site exactly on the radius counts.
	 */
	private int countSitesInRadius(long radius, LatLng center)
	{
		int numSites = 0;
		
		for (BranchInfo branch : appState.mapSites)
		{
			long dist = LocationPollerService.distanceInMeters(center.latitude, center.longitude, branch.getBranchLat(), branch.getBranchLong());
			
			if (dist <= radius) numSites++;
		}
		
		return numSites;
	}
	
	// Adds branch at specified coordinates to map, with title
	private void markBranch(BranchInfo branch)
	{
		double bLat = branch.getBranchLat();
		double bLong = branch.getBranchLong();
		
		mMap.addMarker(new MarkerOptions()
        .position(new LatLng(bLat,bLong))
        .title(branch.getBranchName())
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.area_map_annotation_icon_cut)));
		
		UtilFunctions.logIfDebug("CreateAreaActivity", "added location: lat = " + bLat + " long = " + bLong);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_area);
        
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locationUpdate"));

        // Access global context for application
		appState = ((TorvoNorApplicationClass)this.getApplication());
		
		// Copies the saved session onto the application object, or an empty string if none was
		// saved.
		String Session = PreferenceManager.getDefaultSharedPreferences(this).getString("Session",""); 

		UtilFunctions.logIfDebug("TorvoNor", "Session = " + Session);

		appState.Session = Session;

      	mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
      	// Disable zoom controls
      	mMap.getUiSettings().setZoomControlsEnabled(false);

      	appState.startLocationServices();
      	      	
      	mHomeTxt = (TextView) findViewById(R.id.homeTxt);
      	mWorkTxt = (TextView) findViewById(R.id.workTxt);
      	mOtherTxt = (TextView) findViewById(R.id.otherTxt);
      	
      	mHomeTxt.setOnTouchListener(mAreaTypeListener);
      	mWorkTxt.setOnTouchListener(mAreaTypeListener);
      	mOtherTxt.setOnTouchListener(mAreaTypeListener);
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    }

    @Override
    protected void onResume() 
	{    	
    	super.onResume();

    	// Covers sites that are already valid when the screen resumes; otherwise setupMap waits
    	// for the broadcast.
    	if (appState.mapSitesValid)
    	{
    		setupMap();
    	}
    }

	@Override
    protected void onDestroy() 
	{
    	unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
}
