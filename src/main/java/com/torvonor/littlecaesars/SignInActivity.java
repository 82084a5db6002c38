/*
 * Signs a user in, either with email and password or with a token, by sending the "signin" remote
 * function on a new thread and passing the JSON result to mHandler. Both signIn overloads first
 * store their context in the static mContext. mHandler then uses mContext to stop the loading
 * dialog and save the user's name and session. It also starts the profile-picture download and
 * opens either in-store mode or AreYouHereActivity. So signIn has to run before any message
 * reaches mHandler. The activity can also switch into a reset-password layout, in which the same
 * button sends a "forgot" request instead of signing in.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignInActivity extends SpottedActivity {

	/**
	 * Bluetooth address in lower case with the colons removed, set in onCreate only when an
	 * adapter reports an address; it stays null otherwise.
	 */
	private String mBTAddress;
	/**
	 * Context shared by both signIn overloads, getProfilePic and mHandler. Each signIn call
	 * overwrites it, so the handler acts on whichever context called most recently.
	 */
	private static Context mContext;
	
	/**
	 * True while the reset-password layout is shown; it decides what the sign-in button and the
	 * back key do.
	 */
	private boolean mResetPasswordMode = false;
	
    /**
     * Returns at once for an empty URL. Otherwise, on a new thread, it loads the image, crops it
     * with UtilFunctions.getMiddleSquare and stores it on the application object. It then writes
     * it as a quality-100 JPEG to the private file profilePicture.jpg. Exceptions are only
     * printed, and picURL must not be null.
     */
    public static void getProfilePic(String picURL, final Context con) {
    	UtilFunctions.logIfDebug("TorvoNor", "picURL: " + picURL);
    	if (!picURL.equals("") ) {
    		
    		new Thread() {
    			public void run() {
    		        try {
						TorvoNorApplicationClass app = (TorvoNorApplicationClass)mContext.getApplicationContext();
						app.profilePicture = UtilFunctions.getMiddleSquare( UtilFunctions.loadImageFromURL( picURL ) );
	    	            // The file is written only when the crop produced a bitmap; otherwise any
	    	            // earlier file is left as it was.
	    	            if ( app.profilePicture != null ) {
	    	            	FileOutputStream fos = con.openFileOutput("profilePicture.jpg", Context.MODE_PRIVATE);
	    	            	app.profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    	            	fos.flush();
	    	            	fos.close();
	    	            }
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}.start();
    	}
    }
    
    /**
     * msg.obj is the result of the "signin" call, and an "ERR" value of "0" means success. A
     * missing "user" or "session" entry throws inside the try block. The exception is only
     * printed, after the loading dialog has already been stopped.
     */
    final static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	((SpottedActivity)mContext).stopLoadingDialog();
        	
        	JSONObject msgJson = (JSONObject) msg.obj;
        	try {
				if ( msgJson.getString( "ERR" ).equals( "0" ) ) {
					UtilFunctions.logIfDebug("TorvoNor", "Successfully signed in!");
					
					MixPanelHelper.trackEvent("Login Success", null);
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = settings.edit();
					
					JSONObject userInfo = msgJson.getJSONObject( "user" );
					// When "picture_url" is absent, optString returns "", so getProfilePic skips
					// the download.
					getProfilePic( userInfo.optString( "picture_url" ), mContext);
					editor.putString("FirstName", userInfo.optString( "fname" ) );
					editor.putString("LastName", userInfo.optString( "lname" ) );
					editor.putString("Session", msgJson.getString( "session" ) );
					((TorvoNorApplicationClass)mContext.getApplicationContext()).Session = TorvoNorApplicationClass.mSession = msgJson.getString( "session" );
					editor.commit();

					// send data about device to server				
					UtilFunctions.sendDeviceDataToServer(mContext);
					
					// A "business" object in the reply marks the user as an owner and sends them
					// into in-store mode for that branch; this file only ever sets isOwner to
					// true.
					JSONObject ownedBiz = msgJson.optJSONObject( "business" );
					if ( ownedBiz != null ) {
						editor.putBoolean("isOwner", true).commit();
						
						BranchInfo brInfo = new BranchInfo( ownedBiz );
						
						TorvoNorApplicationClass app = (TorvoNorApplicationClass)mContext.getApplicationContext();
						app.startInStore(brInfo, (Activity)mContext);
					} else {
						// Users who do not own a business go to AreYouHereActivity, and the
						// sign-in screen is finished. This branch needs mContext to be an
						// Activity.
						Intent intent = new Intent( mContext , AreYouHereActivity.class );
						mContext.startActivity(intent);
	    		        ((Activity)mContext).finish();
    				}
				} else {
					if ( mContext != null ) {
						Toast.makeText( mContext, "There was a problem signing in", Toast.LENGTH_LONG).show();
					}
					// On failure the user sees a generic toast, while the server's error code goes
					// only to the debug log.
					UtilFunctions.logIfDebug("TorvoNor", "Problem signing in. ERR = " + msgJson.getString( "ERR" ) );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
    /**
     * Clears the SignedInFacebook flag and saves the email and the MD5 hex of the password before
     * the request is sent. The request itself carries the password as it was typed.
     */
    public static void signIn(Context con, String email, String password) {
    	mContext = con;

    	String bTAddress;
    	// With no adapter, a fixed twelve-character string is sent in place of the address. If an
    	// adapter returns a null address, bt_address is left out. Example: "AA:BB:CC:DD:EE:FF"
    	// becomes "aabbccddeeff".
    	if ( BluetoothAdapter.getDefaultAdapter() == null ) {
    		bTAddress = "aaaaaaaaaaaa";
    	} else {   
    		bTAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
    		if ( bTAddress != null ) bTAddress = bTAddress.replace(":", "").toLowerCase();
    	}
    	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SignedInFacebook", false);
		editor.putString("Password", MD5_Hash(password));
		editor.putString("Email", email);
		editor.commit();
    	
        Map<String, String> param = new HashMap<String, String>();
        param.put( "email", email );
        param.put( "password", password );
		param.put("mixpanel", MixPanelHelper.getMPID());
		param.put("device_type", "2");
		param.put("push_token", GCMHelper.mRegId );
		param.put("push_token_type", "2");
		param.put("bundle_id", con.getPackageName());
		if ( bTAddress != null ) param.put("bt_address", bTAddress);
        UtilFunctions.logIfDebug("TorvoNor", "Signing in.");
	    // The network call must stay off the calling thread; its result goes to mHandler as a
	    // message with what = 1.
	    new Thread() { public void run() {
	        JSONObject result = JSONHelper.callFunction(
	        		"signin",
	        		param,
	        		true);
	        
	        Message message = mHandler.obtainMessage(1, result);
	        mHandler.sendMessage(message);
		}}.start();
    }

    /**
     * Unlike the email overload, this one writes nothing to preferences and sends no password. Its
     * email is the saved "Email" preference, or "" if none was ever stored.
     */
    public static void signIn(Context con, String fbToken) {
    	mContext = con;
    	
    	String bTAddress;
    	if ( BluetoothAdapter.getDefaultAdapter() == null ) {
    		bTAddress = "aaaaaaaaaaaa";
    	} else {
    		bTAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
    		if ( bTAddress != null ) bTAddress = bTAddress.replace(":", "").toLowerCase();
    	}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String email = settings.getString("Email", "");

        Map<String, String> param = new HashMap<String, String>();
        param.put( "fb_token", fbToken );
        if ( bTAddress != null ) param.put( "bt_address", bTAddress );
		param.put("mixpanel", MixPanelHelper.getMPID());
		param.put("device_type", "2");
		param.put("email", email );
		param.put("push_token", GCMHelper.mRegId );
		param.put("push_token_type", "2");
		param.put("bundle_id", con.getPackageName());
        UtilFunctions.logIfDebug("TorvoNor", "Signing in. btAdr: " + bTAddress);
	    new Thread() { public void run() {
	        JSONObject result = JSONHelper.callFunction(
	        		"signin",
	        		param,
	        		true);
	        
	        Message message = mHandler.obtainMessage(1, result);
	        mHandler.sendMessage(message);
		}}.start();
    }

    /**
     * Hashes the default-charset bytes of s and returns the digest as lower-case hex. BigInteger
     * drops leading zero digits, so a digest starting with byte 0x0f yields a string that begins
     * with "f" and is shorter than 32 characters.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;   // Encapsulates MD5 hash algorithm
        try {
        	m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // update() takes bytes as an argument so call the getBytes()
        // method of string object to convert the string to bytes
        m.update(s.getBytes());
        
        return new BigInteger(1, m.digest()).toString(16);
    }

    /**
     * A valid email is sent to the "forgot" function together with the MD5 hex of the email plus a
     * fixed suffix. The reply is handled through runOnUiThread, because the call runs on a worker
     * thread. An invalid email clears the field and shows a red hint instead.
     */
    private void mailNewPassword()
    {
    	final EditText mailEdit = (EditText)findViewById(R.id.mailEditTxt); 
    	
        final String userMail = mailEdit.getText().toString();
        if ( EditProfileActivity.isEmailValid( userMail ) ) {
        	Map<String, String> param = new HashMap<String, String>();
        	param.put("email", userMail);
        	param.put("hash", MD5_Hash(userMail + "HASH_SALT_PLACEHOLDER"));
        	new Thread() { public void run() {
	    		JSONObject result = JSONHelper.callFunction("forgot", param);
	    		if ( result.optString( "ERR" ).equals("0") ) {
	        		runOnUiThread( new Runnable() { public void run() {
	            		AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
	                    builder.setTitle("Sent Password");
	                    builder.setMessage("A new password has been sent to " + userMail)
	                           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int which) {
	                            	// Pressing OK on the confirmation dialog returns the screen to
	                            	// normal sign-in.
	                            	setResetPasswordModeOff();
	                               }
	                           });
	                    builder.show();
	        		}});
	    		} else {
	        		runOnUiThread( new Runnable() { public void run() {
                		Toast.makeText(getBaseContext(), "Invalid email", Toast.LENGTH_LONG).show();	    		
	        		}});
	    		}
        	}}.start();
        } else {
        	mailEdit.setText("");
        	mailEdit.setHint("Enter a valid email address");
        	mailEdit.setHintTextColor(Color.RED);
        }                         	
    }

    /**
     * Hides the password field and the new-password link and relabels the screen.
     * setResetPasswordModeOff reverses each of these changes, so the two methods must be changed
     * together.
     */
    private void setResetPasswordMode() {
    	mResetPasswordMode = true;
    	
    	TextView topBarTitle = (TextView)findViewById(R.id.topBarTitle);
    	topBarTitle.setText( "Password" );
    	TextView signInTxt = (TextView)findViewById(R.id.signInTxt);
    	signInTxt.setText( "Reset password" );
    	EditText pwEdit = (EditText)findViewById(R.id.passwordEditTxt);
    	pwEdit.setVisibility( View.GONE );
    	findViewById(R.id.mailNewPwd).setVisibility(View.GONE);
    	TextView instTxt = (TextView)findViewById(R.id.instructionTxt);
    	instTxt.setText( "Enter your email address below to reset your password" );
    	findViewById(R.id.welcomeTxt).setVisibility(View.GONE);
    }
    
    private void setResetPasswordModeOff() {
    	mResetPasswordMode = false;
    	
    	TextView topBarTitle = (TextView)findViewById(R.id.topBarTitle);
    	topBarTitle.setText( "Sign In" );
    	TextView signInTxt = (TextView)findViewById(R.id.signInTxt);
    	signInTxt.setText( "Sign In" );
    	EditText pwEdit = (EditText)findViewById(R.id.passwordEditTxt);
    	pwEdit.setVisibility( View.VISIBLE );
    	findViewById(R.id.mailNewPwd).setVisibility(View.VISIBLE);
    	TextView instTxt = (TextView)findViewById(R.id.instructionTxt);
    	instTxt.setText( "Please enter your details to login" );
    	findViewById(R.id.welcomeTxt).setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onBackPressed() {
   	    // While resetting a password, back returns to sign-in instead of closing the activity.
   	    if (mResetPasswordMode) {
   	    	setResetPasswordModeOff();
   	    } else {
   	    	super.onBackPressed();
   	    }
   	}

    @Override
    protected void onResume() {
    	super.onResume();

    	final EditText mailEdit = (EditText)findViewById(R.id.mailEditTxt);
        mailEdit.requestFocus();
        
        // The 200 ms delay gives mailEdit's focus time to take effect before the keyboard is
        // forced open.
        mHandler.postDelayed(new Runnable() {public void run() {
            InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mailEdit, InputMethodManager.SHOW_FORCED);
        }}, 200);    	
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        
		MixPanelHelper.trackEvent("Login Started", null);
        
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if ( btAdapter != null && btAdapter.getAddress() != null ) {
			mBTAddress = btAdapter.getAddress().replace(":", "").toLowerCase();
		}
		
        TextView signInTxt = (TextView)findViewById(R.id.signInTxt);
        // The button does two jobs: in reset mode it mails a new password; otherwise it hides the
        // keyboard, shows the loading dialog (which mHandler stops later) and signs in.
        UtilFunctions.buttonEffect(signInTxt, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mResetPasswordMode ) {
					mailNewPassword();
				} else {
					MixPanelHelper.trackEvent("Login Clicked", null);
					EditText mailEdit = (EditText)findViewById(R.id.mailEditTxt); 
		        	EditText pwEdit = (EditText)findViewById(R.id.passwordEditTxt);
		        	
		            final String userMail = mailEdit.getText().toString();  
		            final String userPassword = pwEdit.getText().toString();
		            
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(pwEdit.getWindowToken(), 0);
		        	
		        	showLoadingDialog("Logging in...", 10000);
		        	
		        	signIn(SignInActivity.this, userMail, userPassword);
				}
			}
        });
        
        findViewById(R.id.mailNewPwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResetPasswordMode();
			}
		});
    }
    
}
