// Stand-in for the Facebook SDK 3.x class com.facebook.widget.WebDialog (requests dialog): a plain
// local replacement, see README. No dialog is drawn.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * show() completes later on the main thread as if the user sent the request to the friends
 * listed in system property fb.friends (comma-separated ids, default "1001,1002"): values hold
 * "request" and "to[0]", "to[1]", ... An empty list counts as the user closing the dialog
 * (values null).
 */
public class WebDialog {
	private static final AtomicLong sRequestIds = new AtomicLong();

	private final Session mSession;
	private final OnCompleteListener mListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session mSession;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mSession = session;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mListener);
		}
	}

	private WebDialog(Session session, OnCompleteListener listener) {
		mSession = session;
		mListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					complete();
				}
			}
		});
	}

	private void complete() {
		if (mSession == null || !mSession.isOpened()) {
			mListener.onComplete(null, new FacebookException("No open session"));
			return;
		}
		String friends = System.getProperty("fb.friends", "1001,1002").trim();
		if (friends.isEmpty()) {
			mListener.onComplete(null, new FacebookException("Dialog closed"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("request", String.valueOf(sRequestIds.incrementAndGet()));
		String[] ids = friends.split(",");
		for (int i = 0; i < ids.length; i++) {
			values.putString("to[" + i + "]", ids[i].trim());
		}
		mListener.onComplete(values, null);
	}
}
