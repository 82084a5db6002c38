// Stand-in for the old Facebook SDK class com.facebook.android.DialogError: a plain local
// replacement, see README.
package com.facebook.android;

public class DialogError extends Throwable {
}
