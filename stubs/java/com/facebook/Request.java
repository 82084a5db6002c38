// Stand-in for the Facebook SDK 3.x class com.facebook.Request: a plain local replacement, see
// README. It answers from the local identity instead of a server.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graph paths answered: GET "me" (the session's identity, limited by a "fields" parameter) and
 * POST "me/feed" (needs publish_actions; gives a new post id). Anything else, or a session that is
 * not open, gives an error Response.
 */
public class Request {
	private static final AtomicLong sPostIds = new AtomicLong();

	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;
	private Bundle mParameters;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : parameters;
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject object = response.getGraphObject();
				callback.onCompleted(object == null ? null : new GraphUser(object.getInnerJSONObject()),
						response);
			}
		});
	}

	public Session getSession() {
		return mSession;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters == null ? new Bundle() : parameters;
	}

	/** Runs the request and its callback on the calling thread. */
	public Response executeAndWait() {
		Response response = answer();
		if (mCallback != null) {
			mCallback.onCompleted(response);
		}
		return response;
	}

	/** The callback runs later on the main thread. */
	public RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	private Response answer() {
		if (mSession == null || !mSession.isOpened()) {
			return error("OAuthException", "An active access token must be used");
		}
		try {
			if (mGraphPath.equals("me") && mHttpMethod == HttpMethod.GET) {
				return new Response(this, new GraphObject(LocalUser.me(mSession.getAccessToken(),
						mParameters.getString("fields"))), null);
			}
			if (mGraphPath.equals("me/feed") && mHttpMethod == HttpMethod.POST) {
				if (!mSession.getPermissions().contains("publish_actions")) {
					return error("OAuthException", "(#200) The user hasn't authorized the application to perform this action");
				}
				JSONObject post = new JSONObject();
				post.put("id", String.valueOf(sPostIds.incrementAndGet()));
				return new Response(this, new GraphObject(post), null);
			}
		} catch (JSONException e) {
			return error("JSONException", e.getMessage());
		}
		return error("GraphMethodException", "Unsupported " + mHttpMethod + " request: " + mGraphPath);
	}

	private Response error(String type, String message) {
		return new Response(this, null, new FacebookRequestError(type, message));
	}
}
