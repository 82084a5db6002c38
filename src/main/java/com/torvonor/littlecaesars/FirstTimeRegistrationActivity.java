/*
 * Runs the first screen a new user sees: it fades in the sign-up choices, asks for Bluetooth to be
 * enabled and records the adapter address, and routes to email sign-up, Facebook sign-up or
 * sign-in. Facebook sign-up is started with mHandler, and messages arriving on that handler carry
 * a JSON reply whose ERR field decides between signing in through SignInActivity and showing a
 * toast. A broadcast receiver registered in onCreate and released in onDestroy closes this screen
 * when sign-up finishes elsewhere. onActivityResult forwards each result to FacebookHelper before
 * checking for the Bluetooth request.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeRegistrationActivity extends SpottedActivity {

	/**
	 * Request code for the Bluetooth-enable prompt, matched in onActivityResult.
	 */
	private static final int ENABLE_BLUETOOTH       = 0;
	private static final int SIGN_UP_NAME           = 1;

	/**
	 * Message codes read by mHandler; codes 1 and 2 must carry a JSONObject in msg.obj because the
	 * handler casts it without a check.
	 */
	public static final int MESSAGE_START_LOADING = 3;
	public static final int MESSAGE_FACEBOOK_SIGNIN = 1;
	public static final int MESSAGE_FACEBOOK_ERROR = 4;
	public static final int MESSAGE_USER_CREATED  = 2;
	public static final String WRONG_SESSION_TITLE = "You've been signed out from your torvoNor account!";
	public static final String WRONG_SESSION_TXT = "This probably happened because you signed in elsewhere and we currently don't support signing in on two mobile devices simultaneously";
	public static final String FB_ERROR_TXT = "Oops, we've run into a problem. Please try again later, or sign up using your email address.";


	private boolean mSignUpDetailsShown = false;
	private String mBTAddress;

	private String userPassword;
	private String userMail;

	/**
	 * Closes this screen when the sign-up-finished broadcast registered in onCreate arrives, so it
	 * does not remain behind a completed registration.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	Map<String,String> param = new HashMap<String,String>();

	//handles responses from server
	private final Handler mHandler =
			new Handler() {

		// Created without a looper argument, the handler is tied to the thread that builds this
		// activity, so the UI calls below run there. Each branch that answers a request stops the
		// loading dialog first.
		@Override public void handleMessage(Message msg) {

			if (msg.what == MESSAGE_START_LOADING){
				// Shows the loading dialog with 10000 as its second argument.
				showLoadingDialog("Connecting...", 10000L); 
			} else if (msg.what == MESSAGE_FACEBOOK_SIGNIN){

				stopLoadingDialog();
				String fbToken = FacebookHelper.getToken();

				JSONObject msgJson = (JSONObject) msg.obj;
				try {
					// ERR values 0, 307 and 306 are all treated as a successful Facebook sign-up
					// and lead to sign-in with the Facebook token; only 0 also records the sign-up
					// analytics events.
					if (    msgJson.getString("ERR").equals("0") ||
							msgJson.getString("ERR").equals("307") ||
							msgJson.getString("ERR").equals("306")){
						UtilFunctions.logIfDebug("TorvoNor" , "Successfully signed up with facebook");

						if (msgJson.getString("ERR").equals("0")){
							MixPanelHelper.trackSignUp();
							UtilFunctions.trackGAEvent("Setup", "Registration", FirstTimeRegistrationActivity.this);
							FacebookHelper.logCompleteReg("Facebook", getBaseContext());
						}	
						SignInActivity.signIn(getThisActivity(), fbToken);				

					} else {
						UtilFunctions.logIfDebug("TorvoNor" , "Problem creating user. ERR = " + msgJson.getString("ERR"));    

						Toast.makeText(getApplicationContext(), "There was a problem registering", Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == MESSAGE_FACEBOOK_ERROR){
				stopLoadingDialog();
				Toast.makeText(getApplicationContext(), FB_ERROR_TXT, Toast.LENGTH_LONG).show();
			} else if (msg.what == MESSAGE_USER_CREATED){

				stopLoadingDialog();                    

				JSONObject msgJson = (JSONObject) msg.obj;

				try {
					// In the email path only 0 signs in, using the stored mail and password; 307
					// tells the user the email already exists, and any other code shows the
					// generic failure toast.
					if (msgJson.getString("ERR").equals("0")){
						UtilFunctions.trackGAEvent("Setup", "Registration", FirstTimeRegistrationActivity.this);
						FacebookHelper.logCompleteReg("Email", getBaseContext());
						MixPanelHelper.trackSignUp();
						UtilFunctions.logIfDebug("TorvoNor" , "Successfully created user!");
						SignInActivity.signIn(getThisActivity(), userMail, userPassword);
					} else if (msgJson.getString("ERR").equals("307")){
						UtilFunctions.logIfDebug("TorvoNor" , "user exists!");
						Toast.makeText(getBaseContext(), "Email already exists. Please sign in.", Toast.LENGTH_LONG).show();
					} else {
						UtilFunctions.logIfDebug("TorvoNor" , "Problem creating user. ERR = " + msgJson.getString("ERR"));    

						Toast.makeText(getApplicationContext(), "There was a problem registering", Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}                       

		}
	};

	/**
	 * Returns the activity itself for use inside anonymous listeners and the handler, where this
	 * refers to the inner object.
	 */
	private Activity getThisActivity(){
		return this;
	}


	/**  
	 * Shows a dialog telling the user he was signed out because he
	 * signed in on another device
	 * */
	private void showWrongSessionDialog(){
		// The OK button only dismisses the dialog; the user stays on this screen.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(WRONG_SESSION_TITLE);
		builder.setMessage(WRONG_SESSION_TXT)
		.setPositiveButton("OK", dialogClickListener).show();

	}

	//receives facebook auth results and the result of a bluetooth enabling request
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		UtilFunctions.logIfDebug("TorvoNor", "onActivity result of firstTimeRegistration! request code: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to FacebookHelper first, so the Facebook login flow receives its
		// callback whatever the request code; only the Bluetooth code is handled below.
		FacebookHelper.authCallBack(this, requestCode, resultCode, data);

		if (requestCode == ENABLE_BLUETOOTH){
			if (resultCode == RESULT_OK){

				try{
					// Colons are removed and letters lowercased, so 00:1A:2B:3C:4D:5E becomes
					// 001a2b3c4d5e. Any exception while reading the address ends the screen, as a
					// refused prompt does below.
					mBTAddress = BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "").toLowerCase();    
				} catch (Exception e){
					Toast.makeText(getApplicationContext(), "You must allow bluetooth enable to continue." + requestCode, Toast.LENGTH_LONG).show();
					finish();
				}
			}

			else {
				Toast.makeText(getApplicationContext(), "You must allow bluetooth enable to continue.", Toast.LENGTH_LONG).show();    
				finish();
			}
		}        
	}

	//initializes call backs and button listeners 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_time_native);
		// Registered here and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws.
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.signupFinished"));                     

		UtilFunctions.trackGAEvent("Setup", "Install", this);

		FacebookHelper.logFBEvent("Installed App", this);

		//bluetooth setup
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();          
		// Three cases: no adapter gives a fixed address, a disabled adapter triggers the enable
		// prompt whose answer arrives in onActivityResult, and an enabled adapter is read at once.
		if (mBluetoothAdapter == null){
			mBTAddress = "aaaaaaaaaaaa";
		} else if (!mBluetoothAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH);    
		} else {
			mBTAddress = BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "").toLowerCase();
		}                                       

		//if the user was signed out because of a wrong session, display message
		if(this.getIntent().getBooleanExtra("wrongSession", false)){
			showWrongSessionDialog();
		}

		final View contentLayout = findViewById(R.id.contentLayout);        
		Animation contentFade = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		contentFade.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation anim) {   
				contentLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}
		});
		// The fade starts 3000 ms after startAnimation, and the listener makes the layout visible
		// only at that moment, so the sign-up choices appear after three seconds.
		contentFade.setStartOffset(3000);
		contentLayout.startAnimation(contentFade);
				
		
		TextView signUp = (TextView)findViewById(R.id.signUpTxt);
		TextView signUpFB = (TextView)findViewById(R.id.signUpFBTxt);

		// Both sign-up buttons go through buttonEffect with their click listener; the sign-in text
		// below uses a plain listener.
		UtilFunctions.buttonEffect(signUpFB, facebookListener);

		UtilFunctions.buttonEffect(signUp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixPanelHelper.trackEvent("Signup Started", null);
				Intent intent = new Intent(getBaseContext(), CreateAccountActivity.class);
				startActivity(intent);
			}
		});

		((TextView)findViewById(R.id.signInTxtView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SignInActivity.class);
				startActivity(intent);
			}
		});               
	}

	/**
	 * Clicking on facebook button starts the facebook sign up. */
	private View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			MixPanelHelper.trackEvent("Facebook Signup Started", null);

			// Passes mHandler so the results come back as MESSAGE_ codes to handleMessage above.
			FacebookHelper.signInFacebook(getThisActivity(), mHandler, "");
		}
	};

	@Override
	protected void onDestroy() {

		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Input stream wrapper whose skip keeps calling the wrapped stream until the requested count
	 * is reached or a call skips nothing.
	 */
	public class SanInputStream extends FilterInputStream{

		public SanInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip (long byteCount) throws IOException {
			long totalSkipped = 0L;
			// Example: skip(100) over a stream that skips 40 and then 60 returns 100; if a call
			// returns 0 the loop stops and the partial total is returned. A zero or negative count
			// returns 0 without touching the stream.
			while (totalSkipped < byteCount) {
				long skipped = in.skip(byteCount - totalSkipped);
				if (skipped == 0L) break;
				totalSkipped += skipped;
			}
			return totalSkipped;
		}

	}
}
