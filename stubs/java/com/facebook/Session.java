// Stand-in for the Facebook SDK 3.x class com.facebook.Session: a plain local replacement, see
// README. Opening succeeds at once for the local identity (LocalUser); no login screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State changes are delivered to the callbacks later on the main thread, as the SDK does, so a
 * caller can store the session before its callbacks run.
 */
public class Session {
	private static Session sActiveSession;

	private final List<StatusCallback> mCallbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> mPermissions = new ArrayList<String>();
	private SessionState mState = SessionState.CREATED;
	private String mToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * A new active session. It reuses the token and permissions of the previous active session
	 * when there is one; otherwise it logs in (allowLoginUI) or returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session previous = sActiveSession;
		boolean cached = previous != null && previous.mToken != null;
		if (!cached && !allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		session.addCallback(callback);
		setActiveSession(session);
		if (cached) {
			session.openWith(previous.mToken, previous.mPermissions);
		} else {
			session.logIn(new ArrayList<String>());
		}
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		logIn(request.mPermissions);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		openWith(accessToken.getToken(), accessToken.getPermissions());
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new IllegalStateException("permissions can only be asked for on an open session");
		}
		for (String permission : request.mPermissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/** No login screen is ever started, so there is nothing to finish. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public String getAccessToken() {
		return mToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	private void logIn(List<String> permissions) {
		openWith(LocalUser.newToken(), permissions);
	}

	private void openWith(String token, List<String> permissions) {
		mToken = token;
		mPermissions.clear();
		mPermissions.addAll(permissions);
		changeState(SessionState.OPENED, null);
	}

	private void changeState(final SessionState state, final Exception exception) {
		mState = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : mCallbacks) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
