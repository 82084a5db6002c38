/*
 * Loads the user's membership cards from the server's "getMyCards" call, using the session held by
 * the application object. It rebuilds the memberships map keyed by BusinessID and stores Yelp
 * image URLs for each branch and business. It writes a flat, numbered list of branch locations to
 * default SharedPreferences. It sets membershipsIsValid and, on every outcome, broadcasts
 * "membershipsUpdate" so listeners can re-read that shared state. run() calls the static method,
 * so callers can use it on this thread or call it directly.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMembershipsThread extends Thread {
    private TorvoNorApplicationClass appState;

    public GetMembershipsThread (TorvoNorApplicationClass app){
        appState = app;
    }

    @Override
    public void run() {
        getMembershipsFromServer(appState);
    }
    
    public static void getMembershipsFromServer (TorvoNorApplicationClass appState){
    	Map<String, String> param = new HashMap<String, String>();
        param.put("Session", appState.Session);
        try {
            JSONObject retval = JSONHelper.callFunction("getMyCards", param);
            JSONArray cards;
        	// The map is reset before the status check and is not valid until a reply says so. A
        	// reply with an ERR other than "0" or "1" leaves it empty and not valid.
        	appState.memberships = new HashMap<String, JSONObject>();
        	appState.membershipsIsValid = false;

            // ERR "0" is success with a "Cards" array.
            if (retval.get("ERR").equals("0")){
                //Success
                cards = retval.getJSONArray("Cards");
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appState);
                SharedPreferences.Editor prefEditor = settings.edit();
                // The counter runs across all cards, so preference keys form one sequence. For
                // example, a card with 2 branches and a card with 1 branch give MemBranch0_,
                // MemBranch1_ and MemBranch2_, and NumBranchesMem is 3.
                int branchCtr = 0;
                for (int i = 0; i < cards.length(); i++){
                    // A card that throws is skipped, but anything stored before the throw stays. A
                    // card with an empty "Branches" array fails at the business Yelp lookup, so it
                    // goes into neither the map nor the preferences.
                    try {
                        MembershipInfo memInfo;
                    	JSONObject card = cards.getJSONObject(i);
                        JSONArray branches = card.getJSONArray("Branches");
                        for (int j = 0; j < branches.length(); j++){
                            appState.putYelpURL(branches.getJSONObject(j).getString("BranchID"), branches.getJSONObject(j).getString("YelpImage"));
                        }
                        // The business ID is mapped to the first branch's image.
                        appState.putYelpURL(card.getString("BusinessID"), branches.getJSONObject(0).getString("YelpImage"));
                        appState.memberships.put(card.getString("BusinessID"), card);

                        memInfo = new MembershipInfo(card);
                        //update preferences with all branches
                        for (BranchInfo br:memInfo.getBranches()){
                            prefEditor.putString("MemBranch" + branchCtr + "_ID", br.getBranchID());
                        	prefEditor.putString("MemBranch" + branchCtr + "_Longitude", String.valueOf(br.getBranchLong()));
                            prefEditor.putString("MemBranch" + branchCtr + "_Latitude", String.valueOf(br.getBranchLat()));
                            // Every branch of a card stores the card's update level as its notify
                            // distance.
                            prefEditor.putInt("MemBranch" + branchCtr + "_NotifyDist", memInfo.getUpdateLevel());
                            branchCtr++;
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Keys from an earlier, longer list are not removed, so readers must stop at
                // NumBranchesMem.
                prefEditor.putInt("NumBranchesMem", branchCtr);
                prefEditor.commit();
                // Validity is set only after the preferences are committed.
                appState.membershipsIsValid = true;
            } else if (retval.get("ERR").equals("1")){
            	//no memberships - valid return
            	PreferenceManager.getDefaultSharedPreferences(appState).edit().putInt("NumBranchesMem", 0).commit();
            	appState.membershipsIsValid = true;
            }
        } catch (Exception e){
            // Resets again because an exception can come after the map was partly filled.
            appState.memberships = new HashMap<String, JSONObject>();
            appState.membershipsIsValid = false;
            e.printStackTrace();
        }
        
        // Sent on success, on an empty result, on an unknown ERR and on exception alike.
        appState.sendBroadcast(new Intent("com.torvonor.littlecaesars.membershipsUpdate"));
    }
}
