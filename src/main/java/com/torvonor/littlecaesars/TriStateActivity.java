/*
 * Lets the user pick a check-in method on a three-page pager and then closes. Each page's select
 * button passes the page position to the listener built in onCreate. That listener saves the
 * method under CheckInMethod in default shared preferences, starts or stops the location watch
 * service and location services to match, and finishes the activity. A row of three dot layouts
 * marks the current page.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TriStateActivity extends MenuActivity {
	private SharedPreferences mSettings;
    private TorvoNorApplicationClass appState;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setActLayout(R.layout.tri_state);
		setKeepLocationActive(true);
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		appState = ((TorvoNorApplicationClass)getApplicationContext());
		
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		// The choice is made by a page's select button through this listener, not by swiping to a
		// page.
		pager.setAdapter(new MyPagerAdapter(new SelectListener() {
			@Override
			public void onSelected(int pos) {
				UtilFunctions.logIfDebug("triState", "Selected number "+pos);
				
				if (pos == 0) {
					// An unset preference counts as the no-click method.
					int oldCheckInMethod = mSettings.getInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK);
					mSettings.edit().putInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK).commit();
					
					// Leaving the two-click method asks the application for Bluetooth discovery;
					// the same check guards page 1.
					if (oldCheckInMethod == TorvoNorApplicationClass.METHOD_TWO_CLICKS) {
						appState.requestBTDiscover();
					}			
					
					// Page 0 runs both the watch service and location services; page 1 stops the
					// watch service but still starts location services.
					TorvoNorApplicationClass.startLocationWatchService(getBaseContext());
					appState.startLocationServices();
				} else if (pos == 1) {
					int oldCheckInMethod = mSettings.getInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK);
					mSettings.edit().putInt("CheckInMethod", TorvoNorApplicationClass.METHOD_ONE_CLICK).commit();
					
					if (oldCheckInMethod == TorvoNorApplicationClass.METHOD_TWO_CLICKS) {
						appState.requestBTDiscover();
					}			
					
					TorvoNorApplicationClass.stopLocationWatchService(getBaseContext());
					appState.startLocationServices();
				} else {
					//Bluetooth Method
					mSettings.edit().putInt("CheckInMethod", TorvoNorApplicationClass.METHOD_TWO_CLICKS).commit();
					
					TorvoNorApplicationClass.stopLocationWatchService(getBaseContext());

					if (appState.locateMeThread != null) {
						appState.locateMeThread.killThread();
						appState.locateMeThread = null;
					}					
				}
				
				// The activity closes after any choice.
				finish();
			}
		}));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageSelected(int position) {
				// Exactly one dot layout is visible, the one matching the page; positions beyond 2
				// change nothing.
				if (position == 0) {
					((LinearLayout)findViewById(R.id.ThreeDotsLeftLayout)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.ThreeDotsCenterLayout)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.ThreeDotsRightLayout)).setVisibility(View.GONE);
				} else if (position == 1) {
					((LinearLayout)findViewById(R.id.ThreeDotsLeftLayout)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.ThreeDotsCenterLayout)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.ThreeDotsRightLayout)).setVisibility(View.GONE);
				} else if (position == 2) {
					((LinearLayout)findViewById(R.id.ThreeDotsLeftLayout)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.ThreeDotsCenterLayout)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.ThreeDotsRightLayout)).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
    private interface SelectListener {
    	void onSelected(int pos);
    }

    /**
     * Pager adapter showing one page per check-in method
     */
    private class MyPagerAdapter extends PagerAdapter {
        private static final int NUM_ITEMS = 3;
        private ArrayList<LinearLayout> views;
		private SelectListener mListener;
        
        /**
         * @param listener notified with the page position when its select button is clicked
         */
        public MyPagerAdapter(SelectListener listener) {
			mListener = listener;
		}

    	@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // Copied to a final local so the click listener can capture the page number.
	        final int pos = position;
	        View myView = null;
	        // Positions other than 0 and 1 all inflate the third layout.
	        if (position == 0) {
	        	myView = inflater.inflate(R.layout.tri_state0, null);
	        } else if (position == 1) {
		        myView = inflater.inflate(R.layout.tri_state1, null);
	        } else {
	        	myView = inflater.inflate(R.layout.tri_state2, null);
	        }
	        
	        // Each inflated layout must contain a view with id selectBtn; its click hands the page
	        // number to the activity's listener.
	        myView.findViewById(R.id.selectBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onSelected(pos);
				}
			});
	        
	    	((ViewPager) collection).addView(myView);

			return myView;
	    }
	    
	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((View) view);
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	    
	    @Override
	    public void finishUpdate(View arg0) {}

	    @Override
	    public void restoreState(Parcelable arg0, ClassLoader arg1) {}

	    @Override
	    public Parcelable saveState() {
	        // No state is saved, so nothing about the pages is kept across a restore.
	        return null;
	    }

	    @Override
	    public void startUpdate(View arg0) {}
    }
}
