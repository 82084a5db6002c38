// Stand-in for the Facebook SDK 3.x class com.facebook.FacebookException: a plain local
// replacement, see README.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
