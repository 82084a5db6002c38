// Stand-in for the Facebook SDK 3.x class com.facebook.RequestAsyncTask: a plain local
// replacement, see README.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/** Runs its request later on the main thread (there is no network to wait for). */
public class RequestAsyncTask {
	private final Request mRequest;

	public RequestAsyncTask(Request request) {
		mRequest = request;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mRequest.executeAndWait();
			}
		});
		return this;
	}
}
