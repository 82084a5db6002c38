/*
 * Polls the LocateMe server function every five seconds on its own Looper thread and records which
 * branches the server reports. Each successful poll replaces appState.locatedSiteIDs. When the
 * last reported branch is new, the poll stores its BranchInfo and broadcasts a located intent
 * unless a check-in is pending. start() must come first, because run() creates mHandler;
 * startRunning and killThread then resume and pause the polling chain on that handler.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocateMeThread extends Thread {
	private static final long LOCATE_INTERVAL = 5000;          // every 5 seconds

	/**
	 * Volatile because startRunning and killThread write it from other threads while the looper
	 * thread reads it.
	 */
	private volatile boolean mIsRunning;
	private Handler mHandler;
	
	private boolean foundMe = false;
	private boolean isLocated = false;
	private boolean firstTime = true;

	private Bundle spotBundle;
	private Map<String, String> param = new HashMap<String, String>();
    FoundMeDrawableData foundMeDrawableData;

	public TorvoNorApplicationClass appState; 
	
	
	public LocateMeThread(TorvoNorApplicationClass appState){
		super();
		
		mIsRunning = false;
		this.appState = appState;
	}

	public boolean isLocated() {
		return isLocated;
	}
	
	
	public boolean getFoundMe() {
		return foundMe;
	}
	
	public boolean isRunning(){
		return mIsRunning;
	}
	
	public Bundle getSpotBundle(){
		return spotBundle;
	}

    /**
     * Re-posts itself every 500 ms until foundMeDrawableData.Done is true, then hands the data to
     * appState and sets foundMe.
     */
    Runnable LocatedAndFinishedDownloadingContent = new Runnable(){
        @Override
        public void run(){
            if(foundMeDrawableData.Done){
                appState.foundMeDrawableData = foundMeDrawableData;
                foundMe = true;
            }
            //If we still didn't get that data, just wait a half second till we do
            else{
                mHandler.postDelayed(LocatedAndFinishedDownloadingContent, 500);
            }
        }
    };
    @Override
    public void run(){
		UtilFunctions.logIfDebug("LocateMeThread", "Starting Thread!");

		Looper.prepare();

		mHandler = new Handler();
		mIsRunning = true;
		
		mHandler.post(locateMeNow);
		Looper.loop();
	}

	/**
	 * Needs mHandler, which exists only after run() has executed on the started thread.
	 */
	public void startRunning(){
		mIsRunning = true;
		
		mHandler.post(locateMeNow);
	}
	
	/**
	 * Removes the queued poll. A poll that is already running returns at its mIsRunning check, and
	 * the Looper keeps running.
	 */
	public void killThread(){
		mIsRunning = false;
		if(mHandler != null)
			mHandler.removeCallbacks(locateMeNow);
	}
		
	Runnable locateMeNow = new Runnable(){
		@Override
		public void run(){
			UtilFunctions.logIfDebug("LocateMeThread", "This is the LocateMe Thread, isLocated = " + isLocated);
			param.put("Session", appState.Session);
			
	    	try{
	    		// Rescheduling first keeps polling alive even when the call below throws. The
	    		// blocking network call delays the next run. A killed thread stops here.
	    		if (!mIsRunning) return;
	    		mHandler.postDelayed(locateMeNow, LOCATE_INTERVAL);
	    		
	    		JSONObject currentResult = JSONHelper.callFunction("LocateMe", param);
	    		// A reply without ERR makes get throw, which the catch absorbs. Error replies from
	    		// JSONHelper carry "-1" and skip the update.
	    		if (currentResult.get("ERR").equals("0")) {
	    			JSONArray locations = currentResult.getJSONArray("locations");
	    			
	    			Set<String> newSiteIDs = new HashSet<String>();
	    			for(int i = 0; i < locations.length(); i++)
	    				newSiteIDs.add(locations.getJSONObject(i).getString("BranchID"));
	    			
		    		// Example: BranchIDs 7 then 9 give newSiteIDs {7, 9}. Only 9, the last entry,
		    		// can trigger a broadcast, and only if the previous poll did not report it.
		    		boolean nowLocated = locations.length() > 0? true: false;
		    		if(nowLocated){
		    			JSONObject lastSite = locations.getJSONObject(locations.length() - 1);
		    			String siteID = lastSite.getString("BranchID");
		    			if(!appState.locatedSiteIDs.contains(siteID)){
		    				appState.locatedSiteInfo = new BranchInfo(lastSite);
							appState.locatedSiteInfo.setContent(lastSite);

							// A pending check-in suppresses this one broadcast. The flag is then
							// cleared, so later new branches broadcast again.
							if(!appState.pendingCheckIn){
								UtilFunctions.logIfDebug("LocateMeThread", "Sending broadcast. siteId = " + siteID);

								Intent locatedIntent = new Intent("com.torvonor.littlecaesars.locatedNow");
								locatedIntent.putExtra("BranchID", siteID);
								locatedIntent.putExtra("BusinessID", lastSite.getString("BusinessID"));
								locatedIntent.putExtra("FacebookPlaceID", lastSite.getString("FacebookPlaceID"));
								locatedIntent.putExtra("BranchName", lastSite.getString("BranchName"));
								locatedIntent.putExtra("Icon", lastSite.getString("Icon"));

								locatedIntent.putExtra("Located", true);
								appState.sendBroadcast(locatedIntent);
							}
		    				
		    				appState.pendingCheckIn = false;
		    			}
		    		}

					// Replacing the set means a branch that disappears and later returns counts as
					// new. A missing JSON key above throws before this line, which keeps the old
					// set so the next poll retries.
					appState.locatedSiteIDs = newSiteIDs;

					// An empty locations array clears isLocated.
					isLocated = nowLocated;
		    	}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
	};
}
