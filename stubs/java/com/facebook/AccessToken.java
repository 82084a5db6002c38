// Stand-in for the Facebook SDK 3.x class com.facebook.AccessToken: a plain local replacement,
// see README.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
	private final String mToken;
	private final List<String> mPermissions;

	private AccessToken(String token, List<String> permissions) {
		mToken = token;
		mPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
	}

	/** Dates and source are not used here. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, String source, List<String> permissions) {
		return new AccessToken(accessToken, permissions);
	}

	String getToken() {
		return mToken;
	}

	List<String> getPermissions() {
		return mPermissions;
	}
}
