// Stand-in for the old Facebook SDK class com.facebook.android.AsyncFacebookRunner: a plain local
// replacement, see README. Only its listener interface is used.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private AsyncFacebookRunner() {
	}

	public interface RequestListener {
		void onFacebookError(FacebookError e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onIOException(IOException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);
	}
}
