// Stand-in for the crash reporting class com.crashlytics.android.Crashlytics (1.x): a plain local
// replacement, see README. It only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.i(TAG, "start " + context.getPackageName());
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user " + identifier);
	}
}
