/*
 * Keeps the process-wide state shared by the app's activities and worker threads: the session,
 * site lists, memberships, the sorted tokens and punch cards of the current in-store, and the
 * picture uploads in progress. onCreate loads the saved session, and startLocationServices,
 * startLocationWatchService and the brand join and leave calls all act only while a session
 * exists. Location work is split between a repeating alarm, a locate thread and a LocationManager
 * listener. Which of these run depends on the saved "CheckInMethod" setting, and
 * stopLocationServices undoes the last two. Pictures are uploaded one after another on a looper
 * thread that accepts more files while it is busy.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities and threads reach the single instance by casting getApplicationContext(), as the code
 * here does when it hands itself to helper threads and listeners.
 */
public class TorvoNorApplicationClass extends Application {

    public static final String APPLICATION_KEY = "APPLICATION_KEY_PLACEHOLDER";

    /**
     * Values of the "CheckInMethod" preference, which defaults to METHOD_NO_CLICK when unset.
     * NO_CLICK starts both the alarm watchdog and the locate thread, ONE_CLICK starts only the
     * locate thread, and TWO_CLICKS starts neither and also suppresses the Bluetooth prompt.
     */
    public static final int METHOD_NO_CLICK = 0;
    public static final int METHOD_ONE_CLICK = 1;
    public static final int METHOD_TWO_CLICKS = 2;

    /**
     * Compared in requestBTDiscover with the distance of the first entry of allSites.
     */
    public final static int CLOSE_SITE_DISTANCE = 50; // sites nearer than this are considered "close"

    /**
     * 180000 ms is 3 minutes, the repeat period of the LOCATION_WATCHDOG alarm.
     */
    private static final long REPORT_LOCATION_INTERVAL = 180000;

    public static final String RU_HERE_UPDATE = "com.torvonor.littlecaesars.ruHereUpdate";
    public static final String SIGNUP_FINISHED = "com.torvonor.littlecaesars.signupFinished";
    public static final String LOCATED_NOW = "com.torvonor.littlecaesars.locatedNow";
    public static final String SHOW_LIVE_OFFER = "com.torvonor.littlecaesars.showLiveOffer";
    public static final String SHOW_REDEEM_DIALOG = "com.torvonor.littlecaesars.showRedeemDialog";
    public static final String WRONG_SESSION = "com.torvonor.littlecaesars.wrongSession";
    public static final String LOCATION_UPDATE = "com.torvonor.littlecaesars.locationUpdate";
    public static final String LOCATION_DISABLED = "com.torvonor.littlecaesars.locationDisabled";
    public static final String PENDING_COMPLETE = "com.torvonor.littlecaesars.pendingComplete";
    public static final String PENDING_ERROR = "com.torvonor.littlecaesars.pendingError";
    public static final String PHOTOS_ARE_VALID = "com.torvonor.littlecaesars.photosAreValid";
    public static final String MEMBERSHIPS_UPDATE = "com.torvonor.littlecaesars.membershipsUpdate";
    public static final String PIC_UPLOAD_COMPLETE = "com.torvonor.littlecaesars.picUploadComplete";
    public static final String IBEACON_SCAN = "com.torvonor.littlecaesars.ibeaconScan";
    /**
     * Action of the alarm PendingIntent. Start and stop build the same intent so that the alarm
     * cancel matches it.
     */
    public static final String LOCATION_WATCHDOG = "com.torvonor.littlecaesars.locationWatchDog";
    public static final String DO_MANUAL_CHECKIN = "com.torvonor.littlecaesars.doManualCheckIn";
    public static final String DO_SCAN_QR = "com.torvonor.littlecaesars.doScanQR";
    public static final String DO_FB_CHECKIN = "com.torvonor.littlecaesars.doFBCheckIn";
    public static final String DO_FB_INVITE = "com.torvonor.littlecaesars.doFBInvite";
    public static final String DO_REFRESH_TOKENS = "com.torvonor.littlecaesars.doRefreshTokens";
    public static final String DO_LUCKY_ANIMATION = "com.torvonor.littlecaesars.doLuckyAnimation";

    /**
     * setInstoreTokenList compares these with the branch's user status to find the next level:
     * silver looks for a status token of weight "2", and gold looks for one of weight "3".
     */
    public static final String STATUS_SILVER = "silver";
    public static final String STATUS_GOLD = "gold";
    public static final String STATUS_PLATINUM = "platinum";
    public static final String STATUS_ALL = "all";

    public static final String FINISH_MENU_ACTIVITY = "com.torvonor.littlecaesars.finishMenuActivity";
    public static final String FINISH_INSTORE_ACTIVITY = "com.torvonor.littlecaesars.finishInstoreActivity";

    public Bitmap profilePicture = null;
    public boolean ruHereSitesValid=false;
    public ArrayList<BranchInfo> ruHereSites = new ArrayList<BranchInfo>();
    public ArrayList<BranchInfo> ruHereSitesOdd = new ArrayList<BranchInfo>();
    public ArrayList<MembershipInfo> ruHereCards = new ArrayList<MembershipInfo>();
    /**
     * Set to true by every setMapSites call.
     */
    public boolean mapSitesValid=false;
    public ArrayList<BranchInfo> mapSites = new ArrayList<BranchInfo>();
    public ArrayList<BranchInfo> allSites = new ArrayList<BranchInfo>();
    public ArrayList<BranchInfo> searchResultSites = null;
    public BranchInfo instoreBranchInfo;
    public JSONObject instoreSiteInfo;
    public JSONArray instoreTokens;
    public BranchInfo locatedSiteInfo;
    public JSONObject instoreGraphicsInfo;
    /**
     * Static copy of the session, read by the static startLocationWatchService. Session below is
     * the instance copy sent to the server. onCreate loads both from the same preference.
     */
    public static String mSession;
    public static boolean firstAct=true;
    public String Session;
    public String userStatus;
    public String achievementSilverReward;
    public String statusSilverReward;

    public TokenInfo freshTokenInfo; // the current fresh token, if there is one
    public TokenInfo joinTokenInfo; // token that enables the membership
    public TokenInfo statusTokenInfo; // the article providing the client's current status
    public TokenInfo goldTokenInfo; // the article that is required to reach the gold status
    public TokenInfo platinumTokenInfo; // the article that is required to reach the platinum status
    public TokenInfo luckyTokenInfo; // the article of type "Random walkin"

    public String punchCardCustomImageUrl; // punch card type

    /**
     * Filled only when a locked status token matches the next level. setInstoreTokenList does not
     * reset them, so they keep earlier values otherwise.
     */
    public int nextStatusCnt;
    public int nextStatusReached;

    private ImageLoader mImageLoader = null;

    private ArrayList<Drawable> galleryThumbnails;

    /**
     * Linear search of instoreTokenList, returning the first id match or null. Status tokens,
     * punch cards and locked immediates are never put in that list, so they are not found here.
     */
    public TokenInfo getTokenById(int tid) {
        for (TokenInfo curTok : instoreTokenList) {
            if (curTok.getTokenId() == tid) {
                return curTok;
            }
        }
        return null;
    }

    public Map<String, String> yelpURLs = new HashMap<String,String>();
    /**
     * Keyed by branch id. The put is synchronized on the map itself.
     */
    public void putYelpURL(String brid, String yelpURL) {
        synchronized (yelpURLs) {
            yelpURLs.put(brid, yelpURL);
        }
    }

    /**
     * Created on the first call from the base context, then reused for every later call.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null)  {
            mImageLoader = ImageLoader.getInstance(this.getBaseContext());
        }
        return mImageLoader;
    }

    /**
     * With newList the caller's list becomes mapSites itself, so later appends also change that
     * caller's list. Without it, the sites are appended to the current list.
     */
    public void setMapSites(ArrayList<BranchInfo> newSites, boolean newList) {
        if (newList) {
            mapSites = newSites;
        } else {
            mapSites.addAll(newSites);
        }
        mapSitesValid = true;
    }

    /**
     * Unlike the other setters, this keeps the same list object, clearing it and refilling it, so
     * references held elsewhere keep seeing the current sites.
     */
    public void setAllSites(ArrayList<BranchInfo> newSites, boolean newList) {
        if (newList) {
            allSites.clear();
        }
        allSites.addAll(newSites);
    }

    /**
     * searchResultSites starts as null, so the first call must pass newList true before any
     * append.
     */
    public void setSearchResultSites(ArrayList<BranchInfo> newSites, boolean newList) {
        if (newList) {
            searchResultSites = newSites;
        } else {
            searchResultSites.addAll(newSites);
        }
    }

    public ArrayList<String> tokenIDs = new ArrayList<String>();
    public void setTokenIDs(ArrayList<String> tokenIDs) {
        this.tokenIDs=tokenIDs;
    }

    public ArrayList<TokenInfo> tokens = new ArrayList<TokenInfo>();
    public void setTokens(ArrayList<TokenInfo> tokens) {
        this.tokens=tokens;
    }

    public ArrayList<TokenInfo> instoreTokenList = new ArrayList<TokenInfo>(); // the tokens of an in-store
    public ArrayList<PunchCardInfo> instorePunchCardList = new ArrayList<PunchCardInfo>(); // the punch cards of an in-store
    public boolean hasFreshStatus = false;
    public boolean hasStatus = false;

    /**
     * Count of redeemed (status 1) immediate tokens found by the last setInstoreTokenList.
     */
    public int numImmediates = 0;

    /**
     * Rebuilds the lists for the branch already stored in instoreBranchInfo.
     */
    public int setInstoreTokenList(JSONArray tokens) {
        return setInstoreTokenList(tokens, instoreBranchInfo);
    }

    /**
     * Replaces the in-store lists and resets the fresh, join, status, gold and platinum tokens,
     * then sorts each token in array order. Status tokens only set the status fields and never
     * enter instoreTokenList. luckyTokenInfo, the silver rewards and the next-status counts are
     * not reset, so they carry over when the new array lacks such tokens. Example: a user at
     * silver with a locked status token of weight "2", count "5" and reached 3 ends with
     * nextStatusCnt 5 and nextStatusReached 3.
     */
    public int setInstoreTokenList(JSONArray tokens, BranchInfo brInfo) {
        instoreBranchInfo = brInfo;
        instoreTokenList = new ArrayList<TokenInfo>();
        instorePunchCardList = new ArrayList<PunchCardInfo>();
        hasFreshStatus = false;
        hasStatus = false;
        freshTokenInfo = null;
        joinTokenInfo = null;
        statusTokenInfo = null;
        goldTokenInfo = null;
        platinumTokenInfo = null;
        numImmediates = 0;
        for (int i = 0; i < tokens.length(); i++) {

            // optJSONObject gives null for an entry that is not a JSON object. That null is passed
            // as is to TokenInfo.
            TokenInfo tok = new TokenInfo(brInfo, tokens.optJSONObject(i), getBaseContext());

            // Weight "1" marks the silver tier. Its reward text is kept for status and achievement
            // tokens.
            if (tok.getTokenType().equals("status") && tok.getSettings().optString("weight").equals("1")) {
                statusSilverReward = tok.getReward();
            }

            if (tok.getTokenType().equals("achievement") && tok.getSettings().optString("weight").equals("1")) {
                achievementSilverReward = tok.getReward();
            }

            // set the status tokens
            if (tok.getTokenType().equals("status")) {
                if (tok.getSettings().optString("weight").equals("2")) {
                    goldTokenInfo = tok;
                } else if (tok.getSettings().optString("weight").equals("3")) {
                    platinumTokenInfo = tok;
                }

                // Status 1 is the unlocked or redeemed state. The last unlocked status token in
                // array order becomes statusTokenInfo.
                if (tok.getStatus() == 1) {
                    hasStatus = true;
                    statusTokenInfo = tok;
                    if (tok.isFresh()) {
                        hasFreshStatus = true;
                    }
                } else if (tok.getStatus() == 0) {
                    // if the token is still locked and it is for the next status level, it is the next token for the client to reach, get its count and reached values for the UI
                    if ((brInfo.getUserStatus().equals(TorvoNorApplicationClass.STATUS_SILVER) && tok.getSettings().optString("weight").equals("2"))
                            || (brInfo.getUserStatus().equals(TorvoNorApplicationClass.STATUS_GOLD) && tok.getSettings().optString("weight").equals("3"))) {
                        // If "count" is absent, optString gives an empty string, and parseInt
                        // throws NumberFormatException, which propagates to the caller.
                        nextStatusCnt = Integer.parseInt(tok.getSettings().optString("count"));
                        nextStatusReached = tok.getReached();
                    }
                }

            } else {
                // The first fresh token is kept unless a later fresh token is of type "immediate",
                // which replaces it. Example: a fresh punchcard followed by a fresh immediate
                // leaves the immediate as freshTokenInfo.
                if (tok.isFresh() && (freshTokenInfo == null || tok.getTokenType().equals("immediate"))) {
                    freshTokenInfo = tok;
                }
                if (tok.getTokenType().equals("join") && tok.getStatus() == 1) {   //redeemed join token
                    joinTokenInfo = tok;
                }

                //punchcard
                if (tok.getTokenType().equals("punchcard")) {
                    // Unlocked cards are inserted at the head and locked cards are appended, so a
                    // list of one unlocked card U and one locked card L becomes [U, L].
                    // getLockedPunchCard then returns L, and getUnLockedPunchCard returns U. Punch
                    // cards with any other status are dropped, and none enter instoreTokenList.
                    if (tok.getStatus() == 1) {   //unlocked punch cards go to the head
                        instorePunchCardList.add(0, new PunchCardInfo(brInfo, tokens.optJSONObject(i), getBaseContext()));
                    }
                    if (tok.getStatus() == 0) {   //locked punch cards go to the tail
                        instorePunchCardList.add(new PunchCardInfo(brInfo, tokens.optJSONObject(i), getBaseContext()));
                    }
                } else if (tok.getTokenType().equals("immediate") && tok.getStatus() == 0) {
                    // locked immediates are not listed
                } else {
                    // Every other non-status token, including join, achievement, randomwalkin and
                    // unlocked immediates, is listed.
                    instoreTokenList.add(tok);
                }
                // count the redeemed immediates
                if (tok.getTokenType().equals("immediate") && tok.getStatus() == 1) {
                    numImmediates++;
                }
                // The last randomwalkin token wins.
                if (tok.getTokenType().equals("randomwalkin")) {
                    luckyTokenInfo = tok;
                }
            }

        }

        return numImmediates;
    }

    public TokenInfo getFreshToken() {
        return freshTokenInfo;
    }

    /**
     * Returns the last card, or null when the list is empty.
     */
    public PunchCardInfo getLockedPunchCard() {
        return instorePunchCardList !=null && instorePunchCardList.size() > 0 ?
                instorePunchCardList.get(instorePunchCardList.size() - 1): null;
    }

    /**
     * Returns the second-to-last card, which needs at least two cards. With the [unlocked...,
     * locked] order built above, this is the unlocked card just before the locked one.
     */
    public PunchCardInfo getUnLockedPunchCard() {
        return instorePunchCardList !=null && instorePunchCardList.size() > 1 ?
                instorePunchCardList.get(instorePunchCardList.size() - 2): null;
    }

    public boolean hasFreshToken() {
        return freshTokenInfo!=null;
    }

    /**
     * Redeems the current fresh token, if there is one.
     */
    public void redeemFreshToken() {
        // Delegates to the token. It does nothing when no fresh token was found.
        if (freshTokenInfo != null) {
            freshTokenInfo.redeemToken(getBaseContext());
        }
    }
    public void redeemFreshToken(boolean addView) {
        if (freshTokenInfo != null) {
            freshTokenInfo.redeemToken(getBaseContext(),addView);
        }
    }

    /**
     * If the site id is not in memberships, get returns null, and put throws a
     * NullPointerException. The catch-all swallows that exception, so an unknown site is silently
     * ignored.
     */
    public void updateMembership(String siteID,String key,String value) {
        JSONObject siteInfo = memberships.get(siteID);
        try {
            siteInfo.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Branch ids where the user is located. startInStore reads it to set the branch's onSite flag.
     */
    public Set<String> locatedSiteIDs = new HashSet<String>();
    public Map<String,JSONObject> memberships = new HashMap<String,JSONObject>();


    public Location currentSearchLocation=null;
    public int currentSearchCat;

    Location currentLoc;

    public boolean siteListIsValid = true;
    public boolean membershipsIsValid = false;
    public boolean didScanQR = false;
    public FoundMeDrawableData foundMeDrawableData;
    public String nearestSiteID = "";

    public LocateMeThread locateMeThread = null;
    public LocationManager locManager = null;
    public TorvoNorLocationListener locListener;
    /**
     * Holds the most recent of activityResumed and activityPaused. It is static, so it is shared
     * across all instances.
     */
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Updates only the first matching entry of allSites and then returns at once. The branches of
     * the token list are therefore updated only when brid is absent from allSites, and in that
     * case every matching token is updated. An exception on one site entry is logged, and the loop
     * moves on.
     */
    private void updateSiteMember(String brid, boolean isMem) {
        for (int i = 0; i < allSites.size(); i++) {
            try {
                if (allSites.get(i).getBranchID().equals(brid)) {
                    allSites.get(i).setMember(isMem);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            TokenInfo curTok = tokens.get(i);
            if (curTok.getBranch().getBranchID().equals(brid)) {
                curTok.getBranch().setMember(isMem);
            }
        }
    }


    /**
     * Runs on its own thread and sends the session and branch id to "joinUserToBrand". Only on
     * success does it refetch memberships, ask the listener for a new site list and mark the
     * branch as a member locally.
     */
    public void joinToBrand(final String branchId) {
        new Thread () {
            public void run() {
                Map<String,String> param = new HashMap<String, String>();
                param.put("Session",Session);
                param.put("brid",branchId);

                JSONObject currentResult = JSONHelper.callFunction("joinUserToBrand", param);
                try {
                    // get throws JSONException when "ERR" is missing, which the catch below logs.
                    // equals("0") matches only the string "0", not the number 0.
                    UtilFunctions.logIfDebug("TorvoNor", "joinBrand returned ERR =  " + currentResult.get("ERR"));
                    if (currentResult.get("ERR").equals("0") ) {

                        // refresh the memberships and the sites list
                        GetMembershipsThread.getMembershipsFromServer((TorvoNorApplicationClass) getApplicationContext());
                        if (locListener!=null) {
                            locListener.getRUHereSitesList();
                        }
                        updateSiteMember(branchId, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same as joinToBrand, but calls "leaveUserFromBrand" and marks the branch as a non-member.
     */
    public void leaveBrand(final String branchId) {
        new Thread () {
            public void run() {
                Map<String,String> param = new HashMap<String, String>();
                param.put("Session",Session);
                param.put("brid",branchId);

                JSONObject currentResult = JSONHelper.callFunction("leaveUserFromBrand", param);
                try {
                    UtilFunctions.logIfDebug("TorvoNor", "leaveUserFromBrand returned ERR =  " + currentResult.get("ERR"));
                    if (currentResult.get("ERR").equals("0") ) {

                        GetMembershipsThread.getMembershipsFromServer((TorvoNorApplicationClass) getApplicationContext());
                        if (locListener!=null) {
                            locListener.getRUHereSitesList();
                        }
                        updateSiteMember(branchId, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Does nothing without a stored session. The alarm uses RTC_WAKEUP, so it wakes the device. It
     * first fires 1 second from now and then every REPORT_LOCATION_INTERVAL. The beacon scan
     * starts only on API 18 or later when the device reports Bluetooth LE.
     */
    public static void startLocationWatchService(Context con) {
        if (mSession != null && !mSession.equals("")) {
            Intent updateIntent = new Intent(LOCATION_WATCHDOG);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
                    updateIntent, 0);

            AlarmManager amStart = (AlarmManager) con.getSystemService(ALARM_SERVICE);
            // schedule the alarm with the given interval , and the pendingIntent .
            amStart.setRepeating(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis() + 1000,
                    REPORT_LOCATION_INTERVAL,
                    pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && con.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                IBeaconService.activateIBeaconScan(con);
            }
        }
    }

    /**
     * Runs whether or not a session exists. It cancels the alarm by rebuilding a PendingIntent
     * with the same action and request code 0, then stops the beacon scan under the same API and
     * feature test as the start.
     */
    public static void stopLocationWatchService(Context con) {
        Intent updateIntent = new Intent(LOCATION_WATCHDOG);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
                updateIntent, 0);
        AlarmManager amStart = (AlarmManager) con.getSystemService(ALARM_SERVICE);
        amStart.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && con.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            IBeaconService.deactivateIBeaconScan(con);
        }
    }

    public void startLocationServices() {
        startLocationServices(false);
    }

    /**
     * Each part is started only if its reference is null, so repeated calls add no second thread
     * or listener registration. After stopLocationServices clears those references, the next call
     * creates them again. locListener is not cleared on stop, so its starting location is set only
     * when it is first created.
     */
    public void startLocationServices(boolean restartListener) {
        if (mSession != null && !mSession.equals("")) {
            // start the Location scanning threads
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            int checkInMethod = settings.getInt("CheckInMethod", METHOD_NO_CLICK);

            if (checkInMethod == METHOD_NO_CLICK) {
                startLocationWatchService(getBaseContext());
            }

            if ((checkInMethod == METHOD_NO_CLICK || checkInMethod == METHOD_ONE_CLICK) && locateMeThread==null) {
                UtilFunctions.logIfDebug("TorvoNor", "Starting LocateMe Thread");
                locateMeThread = new LocateMeThread((TorvoNorApplicationClass) getApplicationContext());
                locateMeThread.start();
            }

            if (locManager == null) {
                locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                UtilFunctions.logIfDebug("TorvoNorLocationListener", "Requesting location updates! GPS Location: " + locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

                UtilFunctions.logIfDebug("TorvoNorLocationListener", "Requesting location updates! Network Location: " + locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                Location lastLocation;
                Location gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location netLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // Uses whichever provider has a last fix. When both have one, the newer fix wins.
                // Example: a GPS time of 1000 and a network time of 2000 pick the network fix.
                // Both may be null, and then null is passed to the listener.
                if (gpsLocation == null) {
                    lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else if (netLocation == null) {
                    lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else {
                    // take the more recent of the two
                    if (gpsLocation.getTime() > netLocation.getTime()) {
                        lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                UtilFunctions.logIfDebug("TorvoNorLocationListener", "Requesting location updates! Last Location: " + lastLocation);
                if (locListener==null) {
                    locListener = new TorvoNorLocationListener((TorvoNorApplicationClass) getApplicationContext(),lastLocation);
                }
                // A minimum time and distance of 0 ask for every update. Network updates are added
                // only when that provider exists on the device.
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, locListener);
                if (locManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    UtilFunctions.logIfDebug("TorvoNorLocationListener", "Requesting network location updates! ");
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
                }
            }

            // Refetches the site list on a restart only outside the isInNY case and once the
            // listener has had some fix.
            if (restartListener && !isInNY && locListener.didAquireSomeLocation()) {
                locListener.getSitesList();
            }
        }
    }

    /**
     * Removes the listener and kills the locate thread, but leaves the watchdog alarm running,
     * because stopLocationWatchService cancels that separately. Clearing lastBTRequestTS lets the
     * next requestBTDiscover prompt at once.
     */
    public void stopLocationServices() {

        if (locManager!=null) {
            UtilFunctions.logIfDebug("TorvoNor", "Removing location updates");
            locManager.removeUpdates(locListener);
            locManager = null;
        }

        if (locateMeThread!=null) {
            UtilFunctions.logIfDebug("TorvoNor", "Killing LocateMe Thread");
            locateMeThread.killThread();
            locateMeThread = null;
        }
        // reset the last bt call
        lastBTRequestTS=0;
    }

    /**
     * Reports false whenever no locate thread is running.
     */
    public boolean isLocated() {
        if (locateMeThread!=null) {
            return locateMeThread.isLocated();
        }
        return false; // default is that we aren't at a location
    }

    /**
     * Prefers the listener's location. Without a listener, it falls back to the last known
     * location from the system. If there is none, it returns a fixed coordinate, so this fallback
     * path never returns null.
     */
    public Location getCurrentLocation() {

        Location lastLoc;
        if (locListener != null){
            lastLoc = locListener.getLocation();
        } else {
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            lastLoc = UtilFunctions.getLastLocation(lm);
            if (lastLoc == null){
                Location nyLoc = new Location(LocationManager.GPS_PROVIDER);
                nyLoc.setLatitude(40.759211);
                nyLoc.setLongitude(-73.984638);
                lastLoc = nyLoc;
            }
        }
        return lastLoc;
    }



    //request the bluetooth from the android.
    private long lastBTRequestTS =0;
    /**
     * 10*60*1000 = 600000 ms, which is 10 minutes between Bluetooth prompts.
     */
    public static final long MIN_BT_REQUEST_INTERVAL = 10*60*1000;
    /**
     * Set in onCreate. getDefaultAdapter returns null on devices without Bluetooth, so isEnabled
     * then throws, and the catch-all in requestBTDiscover logs it.
     */
    private BluetoothAdapter btAdapter;

    /**
     * Prompts the user to turn Bluetooth on only when the check-in method is not TWO_CLICKS,
     * allSites is non-empty, the first site is closer than CLOSE_SITE_DISTANCE and the user is not
     * located. The timestamp is recorded only when a prompt is actually launched. Example: a first
     * site at 30 with the user not located, Bluetooth off and the last prompt 11 minutes ago shows
     * the prompt.
     */
    public void requestBTDiscover () {
        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int checkInMethod = settings.getInt("CheckInMethod", METHOD_NO_CLICK);
            if (checkInMethod != METHOD_TWO_CLICKS && allSites != null && !allSites.isEmpty()) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastBTRequestTS < MIN_BT_REQUEST_INTERVAL) {
                    return;
                }
                int dist = allSites.get(0).getDistance();
                UtilFunctions.logIfDebug("TorvoNor", "Nearest site distance is: " + dist);
                UtilFunctions.logIfDebug("TorvoNor", "islocated =  " + isLocated());
                if (dist < CLOSE_SITE_DISTANCE && !isLocated()) {
                    if (btAdapter.isEnabled()) {
                        UtilFunctions.logIfDebug("TorvoNor", "Bluetooth is already enabled!");
                    } else {
                        UtilFunctions.logIfDebug("TorvoNor", "Requesting bluetooth discoverable!");
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Starting an activity from the Application context, which is not an
                        // activity, needs FLAG_ACTIVITY_NEW_TASK.
                        enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(enableBtIntent);
                        lastBTRequestTS = curTime;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startInStore(BranchInfo brInfo, Activity act) {
        startInStore(brInfo,act, false);
    }

    /**
     * Marks the branch as on-site if its id is in locatedSiteIDs, makes it the current in-store
     * branch, and clears the punch cards and the blurred bitmap before the in-store screen loads.
     */
    public void startInStore(BranchInfo brInfo, Activity act, boolean startChat) {
        // send to the in-store activity
        String brid = brInfo.getBranchID();
        UtilFunctions.logIfDebug("TorvoNor", "starting InStore brid: " + brid);
        boolean onSite = locatedSiteIDs.contains(brid);
        brInfo.setOnSite(onSite);
        instoreBranchInfo=brInfo;
        UtilFunctions.logIfDebug("TorvoNor", "onSite = " + onSite);



        try {

            instorePunchCardList.clear();

            getImageLoader().clearBlurredBmp();

            try {
                if (!brInfo.isMember()) {
                    MixPanelHelper.trackJoinClup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent inStoreIntent = new Intent(this, InstoreMain.class);
            Bundle bundle = new Bundle();

            inStoreIntent.putExtras(bundle);
            inStoreIntent.putExtra("Located",onSite);
            // CLEAR_TOP clears activities above an existing InstoreMain in the task. The setFlags
            // in the no-activity branch replaces this flag with NEW_TASK rather than adding to it.
            inStoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The default return target is AreYouHereActivity. A calling activity outside the
            // sign-in flows whose intent has no action replaces it with its own intent.
            setOutStoreIntent(new Intent(getBaseContext(), AreYouHereActivity.class));
            if(act!=null) {
                act.startActivity(inStoreIntent);
                // Sign-in and registration screens get a fade. Other screens slide.
                if (act instanceof SignInActivity || act instanceof CreateAccountActivity || act instanceof FirstTimeRegistrationActivity) {
                    act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    act.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                    if ( act.getIntent().getAction()==null) {
                        setOutStoreIntent(act.getIntent());
                    }
                }
                UtilFunctions.logIfDebug("TorvoNor", "finishing activity! intent: " + act.getIntent().getAction());

                // The caller finishes, and FINISH_MENU_ACTIVITY is broadcast so that other
                // listeners can close too.
                act.finish();
                sendBroadcast(new Intent(FINISH_MENU_ACTIVITY));

            } else {
                // With no activity, for example from a notification path, the extras mark the
                // launch, and startChat is passed only in this case.
                inStoreIntent.putExtra("UAIntent", true);
                inStoreIntent.putExtra("startChat",startChat);
                inStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inStoreIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mSession=settings.getString("Session", "");
        Session = settings.getString("Session", "");
        // initialize the UtilFunctions LOW MEMORY DEVICE CONSTANT
        ActivityManager am = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
        // getMemoryClass is in megabytes, so a heap limit of 16 MB or less counts as a low-memory
        // device.
        UtilFunctions.LOW_MEMORY_DEVICE = am.getMemoryClass() <= 16;
        UtilFunctions. logIfDebug("TorvoNor", "Application onCreate! memory class = " + am.getMemoryClass());
        if (UtilFunctions.LOW_MEMORY_DEVICE) {
        }

        // initialize the BT
        btAdapter = BluetoothAdapter.getDefaultAdapter();


        // Device data is sent only when a session was saved before.
        if (!mSession.equals("")){
            UtilFunctions.sendDeviceDataToServer(this);
        }
    }


    /**
     * When true, startLocationServices skips the site-list refetch on restart.
     */
    public boolean isInNY = false;

    public static final String KEY_RATE_US_CNT = "com.torvonor.littlecaesars.rateUsCnt";


    public boolean pendingCheckIn = false;
    /**
     * Set by uploadPicture when no session exists yet. uploadProfilePic, sendWaitingProfilePic and
     * the upload runnable clear it.
     */
    public boolean waitingProfilePic = false; //the user finished the registration and requested for upload;

    /**
     * Clears the flag before uploading, so a second call does nothing. It uploads
     * profilePicture.jpg from the app's files directory as a profile picture with no branch. If
     * Session is still empty, uploadPicture holds the new thread and sets the flag again.
     */
    public void uploadProfilePic() {
        // will be called only once
        if (waitingProfilePic) {
            waitingProfilePic = false;
            File picFile = new File(getFilesDir(), "profilePicture.jpg");
            uploadPicture(picFile, "", 1, false, "", true);
        }
    }

    /**
     * Uploads pictures one at a time on its own Looper. run queues the first file, and addPicture
     * posts each later file to the same handler. mWaitingFiles counts the queued files, and the
     * looper quits when that count falls to zero. The branch, pending and profile settings are
     * fixed at construction, so every added picture uses the first picture's settings.
     */
    private class PictureUploadThread extends Thread {

        private Handler mHandler;
        private File mFirstFile;
        private int mFirstOrientation;
        private String mFirstDesc;
        private int mLastIndex;
        private int mCurIndex;
        private String mBrid;
        private boolean mPending;
        private String mSiteName;
        private boolean mRunning = false;
        private int mWaitingFiles;
        private boolean mIsProfilePic;

        public PictureUploadThread (String brid, File firstFile, int firstOrient, boolean isPending, String picDesc, boolean isProfile) {
            super();
            mBrid = brid;
            mFirstFile = firstFile;
            mFirstOrientation = firstOrient;
            mFirstDesc = picDesc;
            mPending = isPending;
            mWaitingFiles = 0;
            mIsProfilePic = isProfile;
        }

        public void run () {
            mRunning = true;
            // The Handler needs this thread's Looper, so prepare must come first. loop then blocks
            // until quit is called.
            Looper.prepare();
            mHandler = new Handler();
            addPicture(mFirstFile,mFirstOrientation,mFirstDesc);

            Looper.loop();

        }

        /**
         * Needs mHandler, which exists only after run has begun. uploadPicture calls this only
         * while isRunning is true.
         */
        public void addPicture(final File picFile, final int orient, final String picDesc) {
            mWaitingFiles++;

            Runnable upLoadRunnable = new Runnable() {

                @Override
                public void run() {

                    try {

                        waitingProfilePic = false;
                        // try the upload at most twice
                        int numRetry = 2;
                        boolean uploadSuccess = false;
                        // The post-decrement tests 2>0, then 1>0, then 0>0, so there are at most
                        // two attempts, and the loop stops early on the first success.
                        while (!uploadSuccess && (numRetry--) > 0) {
                            uploadSuccess = UtilFunctions.executeMultipartPost(picFile, orient, Session, mBrid, mPending, picDesc, mIsProfilePic, false);
                        }


                        // A pending check-in always reports completion or error. A normal upload
                        // reports only success.
                        if (mPending) {
                            if (uploadSuccess) {
                                sendBroadcast(new Intent(PENDING_COMPLETE));
                            } else {
                                sendBroadcast(new Intent(PENDING_ERROR));
                            }
                        } else if (uploadSuccess){
                            sendBroadcast(new Intent(PIC_UPLOAD_COMPLETE));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After the last queued file, the looper quits and run returns. isRunning then
                    // gives false, so the next uploadPicture builds a new thread, because a
                    // finished Thread cannot be started again.
                    if (--mWaitingFiles == 0) {
                        mRunning = false;
                        mHandler.getLooper().quit();
                    }
                }
            };

            mHandler.post(upLoadRunnable);
        }

        public boolean isRunning() {
            return mRunning;
        }
    }

    private PictureUploadThread picUploadThread =null;

    /**
     * Adds to a running upload thread when there is one. Otherwise it builds a new thread and
     * starts it, or, with no session yet, holds it unstarted for sendWaitingProfilePic. A new held
     * thread replaces any thread held before it.
     */
    public void uploadPicture(File picFile, String brid, int orient, boolean isPending, String picDesc, boolean isProfile) {
        // mark the pending check-in
        if (isPending) {
            pendingCheckIn = true;
        }

        if (picUploadThread != null && picUploadThread.isRunning()) {
            picUploadThread.addPicture(picFile, orient, picDesc);
        } else {
            picUploadThread = new PictureUploadThread(brid, picFile, orient, isPending, picDesc, isProfile);
            if (Session.equals("")) {
                // first register
                waitingProfilePic = true;
            } else {
                picUploadThread.start();
            }
        }
    }

    public void setGalleryThumbnails(ArrayList<Drawable> galleryThumbnails) {
        this.galleryThumbnails = galleryThumbnails;
    }

    /**
     * Hands the thumbnails over once and clears the field, so a second call returns null.
     */
    public ArrayList<Drawable> getGalleryThumbnails() {
        ArrayList<Drawable> tempThumbs = galleryThumbnails;
        galleryThumbnails = null;
        return tempThumbs;
    }

    public Intent getOutStoreIntent() {
        return mOutStoreIntent;
    }

    /**
     * putExtra changes the given Intent object itself, which may be a calling activity's own
     * intent. A null argument throws.
     */
    public void setOutStoreIntent(Intent mOutStoreIntent) {
        this.mOutStoreIntent = mOutStoreIntent;
        this.mOutStoreIntent.putExtra("com.torvonor.littlecaesars.fromInStore",true);
    }

    private Intent mOutStoreIntent;
    /**
     * Starts the thread held back by uploadPicture. The flag is cleared first, so a repeated call
     * does not start the thread twice.
     */
    public void sendWaitingProfilePic() {
        if (waitingProfilePic){


            waitingProfilePic = false;

            picUploadThread.start();

        }
    }
}
