// Stand-in for the Facebook SDK 3.x class com.facebook.FacebookRequestError: a plain local
// replacement, see README.
package com.facebook;

public class FacebookRequestError {
	private final String mErrorType;
	private final String mErrorMessage;

	FacebookRequestError(String errorType, String errorMessage) {
		mErrorType = errorType;
		mErrorMessage = errorMessage;
	}

	public String getErrorType() {
		return mErrorType;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
