package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The background location watchdog (the locationWatchDog alarm, through BootReceiver) and the
 * member-branch notification distances it works with. The branches are the preferences
 * GetMembershipsThread writes: NumBranchesMem and MemBranch<n>_ID, _Latitude, _Longitude and
 * _NotifyDist. Nothing starts it as a service; all its members are static.
 */
public class LocationPollerService {

	/** Notification distance codes: in-store only, anywhere; a negative code is a radius in metres. */
	public static final int NOTIFY_IN_STORE = 1;
	public static final int NOTIFY_ANYWHERE = 0;

	private static final double EARTH_RADIUS_METERS = 6371000.0;
	/** The longest the CPU is kept awake for one report. */
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	public static long distanceInMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * Takes the last known fix and, when it lies within the notification distance of a member
	 * branch (1: within CLOSE_SITE_DISTANCE, -n: within n metres, 0: anywhere), reports it to the
	 * server ("reportLocation") on a worker thread, so the server knows where the member is.
	 * Without a session, a fix or such a branch nothing is sent.
	 */
	public static void requestLocation(Context con) {
		final Context appCon = con.getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appCon);
		final String session = settings.getString("Session", "");
		if (session.equals("")) {
			return;
		}

		LocationManager lm = (LocationManager) appCon.getSystemService(Context.LOCATION_SERVICE);
		final Location loc = UtilFunctions.getLastLocation(lm);
		UtilFunctions.logIfDebug("LocationPoller", "watchdog location: " + loc);
		if (loc == null || !isWithinNotifyDistance(loc, settings)) {
			return;
		}

		PowerManager pm = (PowerManager) appCon.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorvoNor:LocationPoller");
		wakeLock.acquire(WAKE_LOCK_TIMEOUT);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("Session", session);
					param.put("lat", String.valueOf(loc.getLatitude()));
					param.put("long", String.valueOf(loc.getLongitude()));
					JSONObject result = JSONHelper.callFunction("reportLocation", param);
					UtilFunctions.logIfDebug("LocationPoller", "reportLocation returned ERR = " + result.optString("ERR"));
				} finally {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		}.start();
	}

	private static boolean isWithinNotifyDistance(Location loc, SharedPreferences settings) {
		int numBranches = settings.getInt("NumBranchesMem", 0);
		for (int i = 0; i < numBranches; i++) {
			int notifyDist = settings.getInt("MemBranch" + i + "_NotifyDist", NOTIFY_IN_STORE);
			if (notifyDist == NOTIFY_ANYWHERE) {
				return true;
			}
			long range = notifyDist < 0 ? -notifyDist : TorvoNorApplicationClass.CLOSE_SITE_DISTANCE;
			try {
				double lat = Double.parseDouble(settings.getString("MemBranch" + i + "_Latitude", ""));
				double lon = Double.parseDouble(settings.getString("MemBranch" + i + "_Longitude", ""));
				if (distanceInMeters(loc.getLatitude(), loc.getLongitude(), lat, lon) <= range) {
					return true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stores the code for every member-branch slot with this branch id.
	 */
	public static void updateNotifyDistance(int level, String branchID, Context con) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		int numBranches = settings.getInt("NumBranchesMem", 0);
		for (int i = 0; i < numBranches; i++) {
			if (settings.getString("MemBranch" + i + "_ID", "").equals(branchID)) {
				editor.putInt("MemBranch" + i + "_NotifyDist", level);
			}
		}
		editor.commit();
	}

	/**
	 * The stored code of the branch; NOTIFY_IN_STORE for a branch that is not stored.
	 */
	public static int getNotifyDistance(String branchID, Context con) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		int numBranches = settings.getInt("NumBranchesMem", 0);
		for (int i = 0; i < numBranches; i++) {
			if (settings.getString("MemBranch" + i + "_ID", "").equals(branchID)) {
				return settings.getInt("MemBranch" + i + "_NotifyDist", NOTIFY_IN_STORE);
			}
		}
		return NOTIFY_IN_STORE;
	}
}
