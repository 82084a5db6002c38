package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved Facebook access token, kept in its own SharedPreferences file.
 */
public class SessionStore {
	private static final String PREFS_NAME = "facebook-session";
	private static final String KEY_TOKEN = "access_token";

	/** The saved token, or null when none is saved. */
	public static String getSavedToken(Context con) {
		return prefs(con).getString(KEY_TOKEN, null);
	}

	/** Forgets the saved token. */
	public static void clear(Context con) {
		prefs(con).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context con) {
		return con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
