// Stand-in for the old Facebook SDK class com.facebook.android.FacebookError: a plain local
// replacement, see README.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
