// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging: a
// plain local replacement, see README. No push server: a run or test delivers a push by sending
// the receiver an intent with action com.google.android.c2dm.intent.RECEIVE.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new GoogleCloudMessaging(app);
		}
		return sInstance;
	}

	/** The same senders on the same device always get the same id: "reg-<senders>-<device>". */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
			throw new IOException("INVALID_SENDER");
		}
		String device = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(device)) {
			device = Build.SERIAL;
		}
		return "reg-" + TextUtils.join(",", senderIds) + "-" + device;
	}

	/**
	 * For a received push: its "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
	 * Null for any other intent.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
