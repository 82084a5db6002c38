/*
 * Wraps the Facebook SDK for sign-up with the app's server, check-in and invite posts, and
 * app-event logging. One static session, currentSession, is shared by every flow. signInFacebook
 * opens it for reading with the email permission, and its status callback calls fetchUserInfo;
 * that hands the user to signUpToLBServer, which calls the server on a background thread and
 * reports through the Handler. checkin and inviteFriends go through initSession, and their status
 * callbacks request publish_actions until haveWritePermissions passes, then post. Host activities
 * must forward onActivityResult to authCallBack so that logins can finish.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	private static final int REQUEST_CODE_INVITE_FRIENDS = 2;
	/**
	 * The invite text is prefix + siteName + suffix, so a siteName of "Main St" gives "join Main
	 * St Loyalty club on TorvoNor".
	 */
	private static final String INVITE_MESSAGE_PREFIX = "join ";
	private static final String INVITE_MESSAGE_SUFFIX = " Loyalty club on TorvoNor";
	private static final String INVITE_MESSAGE = "I'm inviting you!";
	/**
	 * Used alone when a place ID is tagged; without one, postCheckin appends " at " and the site
	 * name.
	 */
	private static final String CHECK_IN_MESSAGE = "just walked in";
	/**
	 * The one permission that checkin and inviteFriends need before posting; it is checked with
	 * isSubsetOf and requested through a NewPermissionsRequest.
	 */
	private static final List<String> WRITE_PERMISSIONS = Arrays
			.asList("publish_actions");
	/**
	 * Shared by every flow and replaced by signInFacebook, initSession and sendInvites, so pending
	 * callbacks may see a newer session than the one they started with.
	 */
	private static Session currentSession;

	/**
	 * Default handlers that print errors and ignore cancellation; subclasses supply onComplete.
	 */
	public abstract static class BaseDialogListener implements
			Facebook.DialogListener {

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			e.printStackTrace();
		}

		public void onCancel() {
		}
	}

	/**
	 * Logs each failure type through the debug logger and prints its stack trace; subclasses
	 * supply onComplete.
	 */
	public abstract static class BaseRequestListener implements
			AsyncFacebookRunner.RequestListener {

		public void onFacebookError(FacebookError e, final Object state) {
			UtilFunctions.logIfDebug("Facebook", e.getMessage());// LOG
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e,
				final Object state) {
			UtilFunctions.logIfDebug("Facebook", e.getMessage());// LOG
			e.printStackTrace();
		}

		public void onIOException(IOException e, final Object state) {
			UtilFunctions.logIfDebug("Facebook", e.getMessage());// LOG
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e,
				final Object state) {
			UtilFunctions.logIfDebug("Facebook", e.getMessage());// LOG
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when every element of subset is found in superset; an empty subset returns
	 * true.
	 */
	private static boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any exception from activating the app is printed and swallowed, so callers never see a
	 * failure.
	 */
	public static void publishFBInstall(Context con) {
		try {
			AppEventsLogger.activateApp(con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logFBEvent(String eventName, Context con) {
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(con);
			logger.logEvent(eventName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike logFBEvent there is no try/catch here, so a logger failure propagates to the caller.
	 */
	public static void logCompleteReg(String regMethod, Context con) {
		AppEventsLogger logger = AppEventsLogger.newLogger(con);
		Bundle parameters = new Bundle();
		parameters.putString("fb_registration_method", regMethod);
		logger.logEvent("fb_mobile_complete_registration", parameters);
	}

	/**
	 * Fetches only the picture field for the current session's user, then saves a square crop of
	 * it in the application object and in private storage. It blocks the calling thread; the only
	 * caller shown runs it on the sign-up thread.
	 */
	public static void getProfilePic(final Context con) {
		Request request = Request.newMeRequest(currentSession,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser me,
							Response response) {
						try {
							JSONObject userInfo = response.getGraphObject()
									.getInnerJSONObject();
							JSONObject picObj = userInfo
									.optJSONObject("picture");
							String picURL;
							// The picture field arrives either as a plain URL string or as an
							// object holding data.url; both forms are handled.
							if (picObj == null) {
								picURL = userInfo.getString("picture");
							}
							else {
								picURL = picObj.getJSONObject("data")
										.getString("url");
							}
							UtilFunctions.logIfDebug("Facebook",
									"picURL: " + picURL);
							TorvoNorApplicationClass app = (TorvoNorApplicationClass) con
									.getApplicationContext();
							InputStream is;
							// https URLs go through fetchSSL, all others through fetch.
							if (picURL.startsWith("https")) {
								is = UtilFunctions.fetchSSL(picURL);
							} else {
								is = UtilFunctions.fetch(picURL);
							}
							Bitmap profilePicBmp = UtilFunctions
									.loadImageFromInputStream(is);
							// The centre-square crop is kept in memory and also written to
							// profilePicture.jpg as a JPEG at quality 100.
							app.profilePicture = UtilFunctions
									.getMiddleSquare(profilePicBmp);
							FileOutputStream fos = con
									.openFileOutput("profilePicture.jpg",
											Context.MODE_PRIVATE);
							UtilFunctions.logIfDebug(
									"Facebook",
									"pic path: "
											+ con.getFileStreamPath("profilePicture.jpg"));
							app.profilePicture.compress(
									Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// Limits the response to the picture field so that the parsing above finds it at the top
		// level.
		Bundle params = request.getParameters();
		params.putString("fields", "picture");
		request.setParameters(params);
		// Blocks until the callback above has run.
		request.executeAndWait();
	}

	// If a facebook session is open, fetches the user's info and signs the
	// user up (or connects the existing account) on the server.
	private static void fetchUserInfo(final Activity act,
			final Handler handler) {
		if (currentSession != null && currentSession.isOpened()) {
			Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback(){

				@Override
				public void onCompleted(GraphUser me, Response response) {
					// Drops responses whose session is no longer currentSession, for example when
					// signInFacebook ran again before this request returned.
					if (response.getRequest().getSession() == currentSession) {
						JSONObject mpProperties = new JSONObject();
						try {
							mpProperties.put("Signup Method", "Facebook");
						} catch (JSONException e) {
						}
						MixPanelHelper.trackEvent("Signup Clicked",
								mpProperties);
						// An empty lBsession marks a new user in signUpToLBServer; it stays empty
						// if reading app.Session throws.
						String lBsession = "";
						TorvoNorApplicationClass app = (TorvoNorApplicationClass) act
								.getApplicationContext();
						try {
							lBsession = app.Session;
						} catch (Exception e) {
							e.printStackTrace();
						}
						FacebookHelper
								.signUpToLBServer(act, handler, lBsession, me);
					}
				}
			});
			request.executeAsync();
		}
	}

	/**
	 * Builds the device and profile parameters and calls the server on a new thread: "new" for a
	 * first sign-up, or "connectfb" to link Facebook to an existing server session. The result, or
	 * {"ERR":"1"} on an exception, goes to the handler as MESSAGE_FACEBOOK_SIGNIN.
	 */
	private static void signUpToLBServer(Activity act, Handler handler,
			String lBsession, GraphUser userInfo) {
		String btAddress = "";
		try {
			BluetoothAdapter bt = BluetoothAdapter
					.getDefaultAdapter();
			if (bt == null) {
				Toast.makeText(
						act,
						"Can't register since your phone doesnt support bluetooth",
						Toast.LENGTH_LONG).show();
				btAddress = "aaaaaaaaaaaa";
			} else {
				// Colons are stripped and letters lowercased, so "AA:BB:CC:11:22:33" becomes
				// "aabbcc112233". With no adapter, a toast is shown but registration continues
				// with a fixed twelve-character value; an exception returns before any message is
				// sent.
				btAddress = bt.getAddress().replace(":", "").toLowerCase();
			}
		} catch (Exception e) {
			Toast.makeText(
					act,
					"Can't register since your phone doesnt support bluetooth",
					Toast.LENGTH_LONG).show();
			return;
		}
			      
						// Sent before the thread starts, so the UI can show progress while the
						// server call runs.
						if (handler != null)
						{
							Message message = handler.obtainMessage(FirstTimeRegistrationActivity.MESSAGE_START_LOADING, null);
							handler.sendMessage(message);				
						}
					
					    final String address = btAddress;
					    // A new user sends an email and password; an existing user instead sends
					    // the server session to connectfb.
					    boolean newUser = lBsession.equals("");
						final Map<String,String> param = new HashMap<String,String>();						
					    
					    Thread signUpThread = new Thread(){
					    	public void run (){
					    		JSONObject currentResult = new JSONObject();
					    		try
						    	{
					    			// Read inside the thread from the shared session, so the token
					    			// is whatever currentSession holds when the thread runs.
					    			String fbToken = currentSession.getAccessToken();
							    	param.put("fb_token", fbToken);
					    		if (newUser) {
					    			UtilFunctions.logIfDebug("Facebook", "userInfo: " + String.valueOf(userInfo));
						    		String userMail = (String) userInfo.getProperty("email");
						    		String firstName = userInfo.getFirstName();
						    		String lastName = userInfo.getLastName();
						    		UtilFunctions.logIfDebug("Facebook",
						    				"firstName: " + firstName + " lastName: "
						    						+ lastName);
						    		UtilFunctions.logIfDebug("Facebook", "userMail: " + userMail);
						    		// A new user gets a random password, stored locally (as its hash)
						    		// with the profile fields.
						    		String userPassword = UtilFunctions.getRandomPassword();
						    		SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(act);
									SharedPreferences.Editor editor = settings.edit();
									// Cleared before the server replies; only an accepted sign-up
									// flags SignedInFacebook (below).
									editor.putBoolean("SignedInFacebook", false).commit();
									editor.putString("Password", SignInActivity.MD5_Hash(userPassword));
									editor.putString("Email", userMail);
									editor.putString("FirstName", firstName);
									editor.putString("LastName", lastName);
									editor.commit();
									param.put("email", userMail);
									param.put("password", userPassword);
					    		 }
					    		// These device fields are sent on both the new-user path and the
					    		// connect path.
					    		param.put("push_token", GCMHelper.mRegId);
					    		param.put("push_token_type", "2");
					    		param.put("bt_address", address);
								param.put("bundle_id",act.getPackageName());
					    		if (newUser)
					    		{
						    		currentResult = JSONHelper.callFunction("new", param,true);
					    		}
					    		else
					    		{
					    			param.put("Session", lBsession);
					    			currentResult = JSONHelper.callFunction("connectfb", param);
					    		}
					    		// The server's reply is posted as-is, so the handler must inspect
					    		// ERR itself.
					    		if (handler != null)
								{
									Message message = handler.obtainMessage(FirstTimeRegistrationActivity.MESSAGE_FACEBOOK_SIGNIN, currentResult);
									handler.sendMessage(message);				
								}		    
					    		}
					    		catch (Exception e)
					    		{
					    			// On any exception currentResult is still the empty object, so
					    			// the ERR lookup below throws a JSONException that is caught
					    			// and printed; SignedInFacebook stays false.
					    			e.printStackTrace();
					    			JSONObject msg = new JSONObject();
					    			try {
										msg.put("ERR", "1");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
					    			if (handler != null)
									{
										Message message = handler.obtainMessage(FirstTimeRegistrationActivity.MESSAGE_FACEBOOK_SIGNIN, msg);
										handler.sendMessage(message);				
									}	
					    		}
					    		try {
									// ERR values "0", "306" and "307" all count as success.
									// SignedInFacebook is then set, which makes later initSession
									// calls reuse the session instead of signing in again, and the
									// profile picture is downloaded on this thread.
									if (currentResult.get("ERR").equals("0") || currentResult.get("ERR").equals("306") || currentResult.get("ERR").equals("307"))
									{
							    		SharedPreferences settings = PreferenceManager
												.getDefaultSharedPreferences(act);
							    		SharedPreferences.Editor e = settings.edit();
										e.putBoolean("SignedInFacebook", true).commit();							
										getProfilePic(act);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}				    		
					    	}
					    	
					    };
					    signUpThread.start();
					
		

	}

	/**
	 * Passes the activity result to the session opened by openForRead so that login can complete;
	 * does nothing when no session exists.
	 */
	public static void authCallBack(Activity act, int requestCode,
			int resultCode, Intent data) {
		if (currentSession != null) {
			currentSession.onActivityResult(act, requestCode, resultCode, data);
		}
	}

	public static void signInFacebook(Activity act, Handler handler,
			String lBsession) {
		signInFacebook(act, handler, lBsession, null);
	}

	/**
	 * Always creates a fresh session and replaces currentSession, so callbacks registered on an
	 * earlier session keep firing only for that one.
	 */
	public static void signInFacebook(Activity act, Handler handler,
			String lBsession, Session.StatusCallback cb) {
		UtilFunctions.logIfDebug("Facebook", "signing in, session = "
				+ lBsession);

		currentSession = new Session(act);
		currentSession.addCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// On open, the callback removes itself, so later state changes such as permission
				// grants do not repeat the sign-up. A closed state, including a failed login,
				// sends MESSAGE_FACEBOOK_ERROR; other states are ignored.
				if (state.isOpened()) {
					MixPanelHelper.trackEvent("Facebook Signup Authorized", null);
					UtilFunctions.logIfDebug("Facebook",
							"session is opened. signing in...");
					FacebookHelper.fetchUserInfo(act, handler);
					session.removeCallback(this);
				} else if (state.isClosed()) {
					UtilFunctions.logIfDebug("Facebook",
							"session is not opened! state = " + state.name());
					if (handler != null)
						handler.sendEmptyMessage(FirstTimeRegistrationActivity.MESSAGE_FACEBOOK_ERROR);
				}
			}
		});
		// The caller's callback is added after the sign-up callback; initSession uses this to let
		// checkin and inviteFriends follow the same session.
		if (cb != null) {
			currentSession.addCallback(cb);
		}

		// Only email is requested at read time; publish_actions is requested later by the checkin
		// and invite callbacks.
		Session.OpenRequest openReq = new Session.OpenRequest(act);
		List<String> permList = new ArrayList<String>();
		permList.add("email");
		openReq.setPermissions(permList);

		// Set active before opening, so Session.getActiveSession, used by the posting methods and
		// sendInvites, returns this session.
		Session.setActiveSession(currentSession);
		
		currentSession.openForRead(openReq);
	}
	
	/**
	 * Posts to me/feed with the place and tagged friends. When placeID is null, empty or "null",
	 * it returns without calling the listener. Tags are joined with commas and the trailing comma
	 * is cut, so ["11","22"] gives "11,22,", then "11,22"; an empty list sends no tags.
	 */
	public static void postInvites(String siteName, String placeID, String fbUrl, final CheckinListener listener, ArrayList<String> usrList)
	{
		UtilFunctions.logIfDebug("Facebook", "postInvites... placeID = "
				+ placeID);

		Bundle params = new Bundle();

		if (placeID != null && !placeID.equals("")
				&& !placeID.equals(JSONObject.NULL) && !placeID.equals("null")) {
			UtilFunctions.logIfDebug("Facebook", "place has an ID");
			params.putString("place", placeID);
			params.putString("message", INVITE_MESSAGE);
			if (usrList.size() > 0)
			{
				String tagFriendListId = "";
				for (int i=0;i<usrList.size();i++)
				{
					tagFriendListId+=usrList.get(i)+",";
				}
				tagFriendListId=tagFriendListId.substring(0, tagFriendListId.length() - 1);
				UtilFunctions.logIfDebug("Facebook", "postInvites... tagFriendListId = "
						+ tagFriendListId);
				params.putString("tags", tagFriendListId);
			}
		} else {
			UtilFunctions.logIfDebug("Facebook", "place doesn't have ID");
			return;
		}
		
		// On error, the listener gets the Facebook error message; otherwise it gets the new post's
		// id, or null if the response has no id.
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					UtilFunctions.logIfDebug(
							"Facebook",
							"error! type: " + error.getErrorType()
							+ " message: "
							+ error.getErrorMessage());
					listener.onError(error.getErrorMessage());
				} else {
					JSONObject graphResponse = response
							.getGraphObject()
							.getInnerJSONObject();
					String postId = null;
					try {
						postId = graphResponse
								.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UtilFunctions.logIfDebug(
							"Facebook",
							"successfully posted invites. ID: "
									+ postId);
					listener.onComplete(postId);
				}
			}
		};

		// Uses the active session rather than currentSession; the two match when they were set
		// together in signInFacebook or initSession.
		Request request = new Request(Session.getActiveSession(),
				"me/feed", params, HttpMethod.POST, callback);

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Same validation and callback as postInvites. Without a usable place ID it still posts,
	 * naming the site in the message and adding fbUrl as a link when it is present.
	 */
	private static void postCheckin(String siteName, String placeID,
			String fbUrl, final CheckinListener listener, Activity act) {
		UtilFunctions.logIfDebug("Facebook", "Checking in... placeID = "
				+ placeID);

		Bundle params = new Bundle();

		if (placeID != null && !placeID.equals("")
				&& !placeID.equals(JSONObject.NULL) && !placeID.equals("null")) {
			UtilFunctions.logIfDebug("Facebook", "place has an ID");
			params.putString("place", placeID);
			params.putString("message", CHECK_IN_MESSAGE);
		} else {
			UtilFunctions.logIfDebug("Facebook", "place doesn't have ID");
			params.putString("message", CHECK_IN_MESSAGE + " at " + siteName);
			if (fbUrl != null) {
				params.putString("link", fbUrl);
			}
		}
		
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					UtilFunctions.logIfDebug(
							"Facebook",
							"error! type: " + error.getErrorType()
							+ " message: "
							+ error.getErrorMessage());
					listener.onError(error.getErrorMessage());
				} else {
					JSONObject graphResponse = response
							.getGraphObject()
							.getInnerJSONObject();
					String postId = null;
					try {
						postId = graphResponse
								.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UtilFunctions.logIfDebug(
							"Facebook",
							"successfully posted check-in. ID: "
									+ postId);
					listener.onComplete(postId);
				}
			}
		};

		Request request = new Request(Session.getActiveSession(),
				"me/feed", params, HttpMethod.POST, callback);

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Logs every granted permission, then returns true only if all of WRITE_PERMISSIONS are
	 * granted. It reads currentSession, so a session must already be assigned.
	 */
	private static boolean haveWritePermissions() {
		List<String> permissions = currentSession.getPermissions();
		for (String perm : permissions) {
			UtilFunctions.logIfDebug("Facebook", "session has permission: " + perm);
		}
		return isSubsetOf(WRITE_PERMISSIONS, permissions);
	}

	/**
	 * Takes one of three paths. If a Facebook sign-in was accepted and a token is saved, it opens
	 * a new session from that token. If no token is saved, it lets openActiveSession open one,
	 * showing login UI if needed. Otherwise it runs the full signInFacebook flow with an empty
	 * server session, which also registers the user.
	 */
	private static void initSession(Activity act, Session.StatusCallback cb, Handler handler) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(act);
		if (settings.getBoolean("SignedInFacebook", false)) {
			String access_token = SessionStore.getSavedToken(act);
			if (access_token != null) {
				// The saved token is cleared once it is handed to the new session.
				SessionStore.clear(act);
				AccessToken accessToken = AccessToken
						.createFromExistingAccessToken(access_token, null, null,
								null, null);
				currentSession = new Session(act);
				// The caller's callback receives this session's state changes, which drives the
				// permission check in checkin and inviteFriends.
				currentSession.open(accessToken, cb);
				Session.setActiveSession(currentSession);
			} else {
				currentSession = Session.openActiveSession(act, true, cb);
			}

		}
		else
		{
			signInFacebook(act, handler, "", cb);
		}
	}

	/**
	 * The callback runs on every state change. While publish permission is missing and the session
	 * is open, it requests the permission again. Once the permission is present, it removes itself
	 * and posts the check-in, so one call posts at most once.
	 */
	public static void checkin(final String siteName, final String placeID,
			final String fbUrl, final CheckinListener listener,
			final Activity act) {

		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				UtilFunctions.logIfDebug("Facebook",
						"session state changed! state = " + state.name());
				if (FacebookHelper.haveWritePermissions()) {
					session.removeCallback(this);
					postCheckin(siteName, placeID, fbUrl, listener, act);
				} else {
					if (state.isOpened()) {
						UtilFunctions.logIfDebug("Facebook",
								"requesting publish permissions...");
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								act, WRITE_PERMISSIONS);
						currentSession
								.requestNewPublishPermissions(newPermissionsRequest);
					}
				}
			}
		};

		// No handler is passed, so if initSession falls through to signInFacebook, sign-up
		// messages go nowhere.
		initSession(act, callback, null);
	}

	/**
	 * Opens PickerActivity for a result, passing the data URI and the place ID as an extra.
	 */
	private static void startPickerActivity(Activity act, Uri data,
			String placeID, int requestCode) {
		Intent intent = new Intent();
		intent.setData(data);
		intent.setClass(act.getBaseContext(), PickerActivity.class);
		intent.putExtra("com.torvonor.littlecaesars.fbPlaceID", placeID);
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * Uses the same publish-permission gate as checkin, then shows the invite dialog once the
	 * permission is present.
	 */
	public static void inviteFriends(final Activity act,
			final String siteName, final String brid, final String placeID,			
			final Facebook.DialogListener listener) {

		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				UtilFunctions.logIfDebug("Facebook",
						"session state changed! state = " + state.name());
				if (FacebookHelper.haveWritePermissions()) {
					session.removeCallback(this);
					sendInvites(act, siteName, brid, listener);
				} else {
					if (state.isOpened()) {
						UtilFunctions.logIfDebug("Facebook",
								"requesting publish permissions...");
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								act, WRITE_PERMISSIONS);
						currentSession
								.requestNewPublishPermissions(newPermissionsRequest);
					}
				}
			}
		};

		initSession(act, callback, null);
	}

	private static void sendInvites(final Activity act,
			final String siteName,final String brid,final Facebook.DialogListener listener) {
		// Reopens the active session, allowing login UI, and stores it in currentSession before
		// the dialog uses it.
		currentSession = Session.openActiveSession(act, true, null);
		UtilFunctions.logIfDebug("Facebook", "Inviting... siteName = "
				+ siteName);

		final TorvoNorApplicationClass app = (TorvoNorApplicationClass) act
				.getApplicationContext();
		String invite_string = INVITE_MESSAGE_PREFIX + siteName
				+ INVITE_MESSAGE_SUFFIX;


		Bundle params = new Bundle();
		
		params.putString("message", invite_string);

		
		
		
		WebDialog requestsDialog = (
			    new WebDialog.RequestsDialogBuilder(act, Session.getActiveSession(), params))
			   
			        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

			            @Override
			            public void onComplete(Bundle values, FacebookException error) {
			                    UtilFunctions.logIfDebug("Facebook", "Successfully displayed  invite dialog");
					            	// When values is null, nothing is sent to the server and the
					            	// listener is not called.
					            	if (values != null)
					            	{
					            		final Map<String,String> param = new HashMap<String,String>();
					            		int i=0;
					            		for (String keyStr : values.keySet()) {
					            			
					            			// each invited friend's id is sent as fb_invites[n]
					            			if (keyStr.contains("to"))
					            			{
					            				String curName = "fb_invites["+i+"]";
					            				param.put(curName, values.getString(keyStr));
					            				i++;
					            			}
					            	            UtilFunctions.logIfDebug("Facebook", "key: " + keyStr + "value: " + values.get(keyStr));
					            	        }					            		
					            		param.put("brid", brid);
					            		param.put("Session", app.Session);
					            		// The server call runs on its own thread. The listener's
					            		// onComplete(null) is called only when ERR is "0", and it
					            		// is called from that thread.
					            		Thread inviteC = new Thread (){
					            			public void run ()
					            			{
					            				JSONObject object = JSONHelper.callFunction("invite",param, true);
					            				try {
													if (object.get("ERR").equals("0"))
													{
														if (listener != null)
															listener.onComplete(null);
													}							
												} catch (JSONException e) {
													e.printStackTrace();
												}
					            					            		
					            			}
					            		};
					            		inviteC.start();
					            	}
			            }

			        })
			        .build();
			    requestsDialog.show();
	}

	/**
	 * Returns null when no session has been created yet.
	 */
	public static String getToken() {
		return currentSession == null ? null : currentSession.getAccessToken();
	}
	
	/**
	 * onComplete receives the new post id, which may be null; onError receives Facebook's error
	 * message. Both are called from the request callbacks in postInvites and postCheckin.
	 */
	public static interface CheckinListener {
		public void onComplete(String postId);

		public void onError(String error);
	}
}
