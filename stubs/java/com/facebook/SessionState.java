// Stand-in for the Facebook SDK 3.x enum com.facebook.SessionState: a plain local replacement,
// see README.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/** Sessions here open at once and are never closed. */
	public boolean isClosed() {
		return false;
	}
}
