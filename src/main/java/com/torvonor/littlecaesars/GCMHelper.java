/*
 * Registers the device for push messages through Google Cloud Messaging and reports the
 * registration ID to the app's server. takeOff first checks Play Services, then reads a cached ID
 * from default shared preferences; that ID counts only if it was stored under the current app
 * version code. With no valid ID, registerInBackground gets one on an AsyncTask, and
 * storeRegistrationId saves it with the version and forwards it; a valid cached ID is forwarded
 * directly. Forwarding runs on a new thread and is skipped when there is no session. The static
 * gcm and mRegId fields hold the shared state.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMHelper {

	public final static String EXTRA_MESSAGE = "message";
	public final static String PROPERTY_REG_ID = "registration_id";
	private final static String PROPERTY_APP_VERSION = "appVersion";

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private final static String TAG = "GCMHelper";

	private static GoogleCloudMessaging gcm;
	
	public static String mRegId = "";

   
	public static void takeOff(Activity act) {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices(act)) {
			gcm = GoogleCloudMessaging.getInstance(act);
			// Empty when nothing is cached or the app version changed, which selects a fresh
			// registration below.
			mRegId = getRegistrationId(act);

			Log.i(TAG, "takeOff! regId = " + mRegId);
			if (mRegId.equals("")) {
				registerInBackground(act);
			} else {
				// Already registered
				sendRegidToServer(act, mRegId);
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(act);
		// A recoverable problem shows the Play Services dialog under request code 9000; any other
		// problem finishes the activity. Either way false is returned, so takeOff skips
		// registration.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				act.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current app version.
	 * 
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		UtilFunctions.logIfDebug(TAG, "user email = " + prefs.getString("Email", ""));
		if (registrationId.equals("")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stored ID is discarded when its version differs from the installed versionCode (e.g.
		// stored 5, installed 6), so a new ID is requested after an upgrade.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static void sendRegidToServer(Context context, final String regId) {
		// Without a session the server call is skipped entirely; the ID then lives only in
		// preferences and mRegId.
		if (TorvoNorApplicationClass.mSession == null || TorvoNorApplicationClass.mSession.equals(""))
			return;
		final Map<String, String> param = new HashMap<String, String>();
		param.put("Session",  TorvoNorApplicationClass.mSession);
		param.put("token", regId);
		param.put("token_type", "2");
		UtilFunctions.logIfDebug(TAG, "sent to server App regId: " + regId);
		// The network call runs on its own thread so the caller, which may be the UI thread coming
		// from takeOff, is not blocked; the result is only logged.
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONObject currentResult = JSONHelper.callFunction(
						"updateNotificationToken", param);
				UtilFunctions.logIfDebug(TAG, "Sent regId to server ERR = " + currentResult.opt("ERR"));
			};
		};
		t.start();
	}

	private static void storeRegistrationId(Context context, String regId) {
		mRegId = regId;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Saving the version alongside the ID lets getRegistrationId reject this ID after an app
		// update.
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// AsyncTask's background thread.
		editor.commit();
		sendRegidToServer(context, regId);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	public static void registerInBackground(Context context) {
		final Context thisContext = context;
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					// gcm can still be null when this is called without takeOff having run first.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(thisContext);
					}
					// register blocks on the network, which is why it runs in doInBackground; the
					// sender ID comes from the gcm_sender_id string resource.
					String regid = gcm.register(thisContext.getResources().getString(R.string.gcm_sender_id));
					msg = "Device registered, registration ID=" + regid;
					storeRegistrationId(thisContext, regid);
				} catch (IOException ex) {
					ex.printStackTrace();
					msg = "Error :" + ex.getMessage();
				}
				UtilFunctions.logIfDebug(TAG, msg);
				return msg;
			}
		}.execute(null, null, null);

	}

}
