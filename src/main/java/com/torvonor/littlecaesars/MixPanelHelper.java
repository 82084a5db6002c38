package com.torvonor.littlecaesars;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.OfflineMode;

/**
 * Analytics events through the Mixpanel library. Everything before initMP (or sendIDToServer) is
 * dropped quietly. While the backend.url setting points the app at a local server, the library is
 * kept offline: its own servers are not contacted.
 */
public class MixPanelHelper {
	private static final String TAG = "MixPanel";
	/** Placeholder project token: no real project is configured. */
	private static final String MIXPANEL_TOKEN = "MIXPANEL_PROJECT_TOKEN";

	private static MixpanelAPI sMixpanel;

	public static void initMP(Activity act) {
		getMixpanel(act);
	}

	/** The shared instance; null when the library refuses to start (no INTERNET permission). */
	private static synchronized MixpanelAPI getMixpanel(Context con) {
		if (sMixpanel == null) {
			Context appCon = con.getApplicationContext() != null ? con.getApplicationContext() : con;
			MPConfig.getInstance(appCon).setOfflineMode(new OfflineMode() {
				@Override
				public boolean isOffline() {
					String backend = System.getProperty("backend.url");
					return backend != null && backend.length() > 0;
				}
			});
			sMixpanel = MixpanelAPI.getInstance(appCon, MIXPANEL_TOKEN);
		}
		return sMixpanel;
	}

	public static void trackEvent(String eventName, JSONObject properties) {
		UtilFunctions.logIfDebug(TAG, "event: " + eventName + " " + properties);
		if (sMixpanel != null) {
			sMixpanel.track(eventName, properties);
		}
	}

	/** This install's Mixpanel distinct id ("" before initMP). */
	public static String getMPID() {
		return sMixpanel != null ? sMixpanel.getDistinctId() : "";
	}

	public static void trackSignUp() {
		trackEvent("Sign Up", null);
	}

	public static void trackJoinClup() {
		trackEvent("Join Club", null);
	}

	/**
	 * Sends the distinct id to the backend (updateMixpanelId with the session) on a worker thread;
	 * nothing without a session or a Mixpanel instance.
	 */
	public static void sendIDToServer(Context con) {
		MixpanelAPI mixpanel = getMixpanel(con);
		if (mixpanel == null || TorvoNorApplicationClass.mSession == null || TorvoNorApplicationClass.mSession.equals("")) {
			return;
		}
		final String mpId = mixpanel.getDistinctId();
		new Thread() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("Session", TorvoNorApplicationClass.mSession);
				param.put("mixpanel", mpId);
				JSONObject res = JSONHelper.callFunction("updateMixpanelId", param);
				UtilFunctions.logIfDebug(TAG, "updateMixpanelId ERR: " + res.optString("ERR"));
			}
		}.start();
	}

	public static void flush() {
		if (sMixpanel != null) {
			sMixpanel.flush();
		}
	}
}
