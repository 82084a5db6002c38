// Stand-in for the old Facebook SDK class com.facebook.android.Facebook: a plain local
// replacement, see README. Only its listener interface is used.
package com.facebook.android;

import android.os.Bundle;

public class Facebook {
	private Facebook() {
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
