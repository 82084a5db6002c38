/*
 * Collects e-mail, first and last name and password on a sign-up screen, checks them, saves them
 * to default shared preferences and sends a "new" request from a background thread. The JSON reply
 * comes back as a MESSAGE_USER_CREATED message to mHandler, which runs on the thread that built
 * the activity. That handler signs in on ERR "0" and shows a toast otherwise. onCreate reads or
 * requests the Bluetooth address sent as bt_address. onActivityResult takes a gallery or camera
 * picture, crops it to a centred square, keeps it on the application object and writes it to a
 * private JPEG file.
 */
package com.torvonor.littlecaesars;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends SpottedActivity 
{
	private static final int SIGN_UP_NAME = 1;
	
	/**
	 * Shared by the done button and the password field's keyboard done action, so both paths run
	 * the same checks and request.
	 */
	private View.OnClickListener JoinNowListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			doJoin();			
		}
	};
	
	/**
	 * Accepts a password only if it has no space and at least six characters: "abc123" passes,
	 * while "abc 12" and "abc12" fail. pwd must not be null, since contains is called on it
	 * directly.
	 */
	public static boolean isValidPassword(String pwd)
	{
		if((!pwd.contains(" ")) && (pwd.length() >= 6))
		{
			return true;
		}
		
		return false;
	}


	private void doJoin()
	{
		// Every check below runs even after an earlier one fails, so all bad fields are marked in
		// one pass; the flag only decides whether the request is sent.
		boolean badInput = false;

		EditText mailEdit = (EditText) findViewById(R.id.mailEditTxt);
		// Kept in fields rather than locals because mHandler reuses userMail and userPassword to
		// sign in after the server replies.
		userMail = mailEdit.getText().toString();
		
		MyEditText fnameEdit = (MyEditText) findViewById(R.id.fNameEditTxt);
		String fname = fnameEdit.getText().toString();

		MyEditText lnameEdit = (MyEditText) findViewById(R.id.lNameEditTxt);
		String lname = lnameEdit.getText().toString();
	
		MyEditText passEdit = (MyEditText) findViewById(R.id.passwordEditTxt);
		userPassword = passEdit.getText().toString();
		
		if(!EditProfileActivity.isEmailValid(userMail))
		{
			// Clearing the text is what makes the red hint visible; the name hints only appear
			// when those fields are already empty.
			mailEdit.setText("");
			mailEdit.setHint("Enter a valid email address");
			mailEdit.setHintTextColor(Color.RED);
			badInput = true;
		}
		
		if(fname.equals(""))
		{
			fnameEdit.setHint("Please enter your first name");
			fnameEdit.setHintTextColor(Color.RED);
			badInput = true;
		}

		if(lname.equals(""))
		{
			lnameEdit.setHint("Please enter your last name");
			lnameEdit.setHintTextColor(Color.RED);
			badInput = true;
		}
		
		if (!isValidPassword(userPassword))
		{
			Toast.makeText(getApplicationContext(), "Password must be at least 6 characters long and cannot contain spaces", Toast.LENGTH_LONG).show();	
			badInput = true;
		}
		
		if (!badInput)
		{
			showLoadingDialog("Connecting...", 10000);
	
			JSONObject mpProperties = new JSONObject();
			try {
				mpProperties.put("Signup Method", "Email");
			} catch (JSONException e1) {	}
			MixPanelHelper.trackEvent("Signup Clicked", mpProperties);
			
			// Preferences are written before the server answers, so they hold the new details even
			// when registration then fails. The stored password is the MD5_Hash result, while the
			// request below carries it as typed.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SignedInFacebook", false);
			editor.putString("Password", SignInActivity.MD5_Hash(userPassword));
			editor.putString("Email", userMail);
			editor.putString("FirstName", fname);
			editor.putString("LastName", lname);
			editor.commit();
	
			Crashlytics.setUserIdentifier(userMail);

			// A fresh local map is built for each attempt; it is effectively final, which lets the
			// anonymous thread read it.
			Map<String,String> param = new HashMap<String,String>();
			
			param.put("email", userMail );
			param.put("fname", fname );
			param.put("lname", lname );
			param.put("password", userPassword);
			param.put("bt_address", mBTAddress);
			param.put("device_type", "2");
			param.put("application_key", "YOUR_APPLICATION_KEY");
			param.put("push_token", GCMHelper.mRegId);
			param.put("push_token_type", "2");
			param.put("bundle_id", getPackageName());
	
			// The network call runs off the main thread, and its result is handed to mHandler so
			// the UI is only touched from the handler's thread.
			new Thread() 
			{								
		         public void run() 
		         {
		        	 JSONObject result = JSONHelper.callFunction("new",param,true);
		         	 Message message = mHandler.obtainMessage(MESSAGE_USER_CREATED, result);
		         	 mHandler.sendMessage(message);						 
		         	 return;
		         }
		    }.start();
		}
	}
	
	/**
	 * Request code for the Bluetooth-enable dialog; onActivityResult tells it apart from
	 * SELECT_PICTURE by this value.
	 */
	private static final int ENABLE_BLUETOOTH = 0;

	private String mBTAddress;
	
	private static final int SELECT_PICTURE     = 143;

	private String userMail;
	private String userPassword;
	
	public static final String WRONG_SESSION_TITLE    = "You've been signed out from your torvoNor account!";
	public static final String WRONG_SESSION_TXT      = "This probably happened because you signed in elsewhere and we currently don't support signing in on two mobile devices simultaneously";

	protected void onActivityResult(int requestCode, int resultCode, Intent action)
	{
		super.onActivityResult(requestCode, resultCode, action);

	    TorvoNorApplicationClass appState = ((TorvoNorApplicationClass)getApplicationContext());

		// Tested on request code alone, not result code, so the address is read whenever the
		// enable dialog returns and the adapter reports one. Colons are stripped and letters
		// lowered, as in onCreate.
		if ((requestCode == ENABLE_BLUETOOTH) && (BluetoothAdapter.getDefaultAdapter().getAddress() != null))
		{
			mBTAddress = BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "").toLowerCase();
		}

		if ((requestCode == SELECT_PICTURE) && (resultCode == RESULT_OK) && (action != null)) 
		{
			UtilFunctions.logIfDebug("TorvoNor", "onActivityResult! requestCode = " + requestCode + " action = " + action.getAction());
			ImageView takePic = (ImageView) findViewById(R.id.takePicBtn);

			// A gallery pick returns a content URI in getData, while the camera branch reads a
			// "data" bitmap from the extras.
			if (action.getData() != null) //file picked from gallery
			{
				UtilFunctions.logIfDebug("TorvoNor", "onActivityResult! setting pic from gallery ");
				try 
				{
					InputStream is = getContentResolver().openInputStream(action.getData());
					BitmapFactory.Options o = new BitmapFactory.Options();
			        // The first pass decodes only the bounds to learn the height without
			        // allocating pixels; the stream is then closed and reopened for the real
			        // decode.
			        o.inJustDecodeBounds = true;
			        BitmapFactory.decodeStream(is, null, o);
			        is.close();

			        int scale = 1;			        
			        // Doubles the sample size until the image height is no more than the view
			        // height times the scale. For a 1000-pixel image and a 200-pixel view the
			        // scale goes 2, 4, then 8, since 1000 > 800 but not > 1600.
			        while(o.outHeight > takePic.getHeight() * scale) 
			        {
			            scale *= 2;
			        }

			        o.inSampleSize = scale;
			        o.inJustDecodeBounds = false;
			        
					InputStream imageIs = getContentResolver().openInputStream(action.getData());
					Bitmap imageData = BitmapFactory.decodeStream(imageIs,null,o);
					imageIs.close();
					// A failed decode returns early, leaving the previous picture and file
					// untouched.
					if (imageData == null)
						return;
					appState.profilePicture = getMiddleSquare(imageData);
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					return;
				}
			}
			else // picture taken with camera
			{
				UtilFunctions.logIfDebug("TorvoNor", "onActivityResult! setting pic from camera ");
				Bundle extras = action.getExtras();
				appState.profilePicture = getMiddleSquare((Bitmap) extras.get("data"));
			}

			try 
			{
				// Overwrites the same private file on each pick, at JPEG quality 100.
				FileOutputStream profileFos = openFileOutput("profilePicture.jpg", Context.MODE_PRIVATE);
				appState.profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, profileFos);
				profileFos.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			// Set on the shared application object only after a picture has been stored.
			appState.waitingProfilePic = true;

			takePic.setImageBitmap(appState.profilePicture);

			UtilFunctions.logIfDebug("TorvoNor","Profile pic: w = " + appState.profilePicture.getWidth() + " h = " + appState.profilePicture.getHeight() + " view size = " + takePic.getHeight());
		}
	}
	
	/**
	 * Crops the largest centred square. For 400x300 the size is 300 and startX is (400-300)/2 =
	 * 50; for 300x400 startY is 50 instead. Odd differences round down, leaving the extra pixel on
	 * the right or bottom. The matrix is null, so no transform is applied, and filtering is
	 * requested.
	 */
	public static Bitmap getMiddleSquare(Bitmap bitmap)
	{
		UtilFunctions.logIfDebug("TorvoNor", "bitmap size: " + bitmap.getWidth()+" X "+bitmap.getHeight());
		
		int startX = 0;
		int startY = 0;
		int newSize;
		
		if(bitmap.getWidth() > bitmap.getHeight())
		{
			newSize = bitmap.getHeight();
			startX = (bitmap.getWidth()- bitmap.getHeight()) / 2;
		}
		else
		{
			newSize = bitmap.getWidth();
			startY = (bitmap.getHeight()- bitmap.getWidth()) / 2;
		}
		return Bitmap.createBitmap(bitmap,startX, startY, newSize, newSize,null,true);
	}

	 @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_details);
		
	    // A null adapter means no Bluetooth, and a fixed value fills bt_address. If Bluetooth is
	    // off, the address is not set here but read in onActivityResult after the enable dialog
	    // returns.
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    
	    // Check if device supports Bluetooth at all
	    if (mBluetoothAdapter == null)
	    {
	    	mBTAddress = "aaaaaaaaaaaa";
	    }
	    else
	    {
	    	if (!mBluetoothAdapter.isEnabled())
	    	{
	    	    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    	    startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH);
	    	} 
	    	else
	    	{
	    		mBTAddress = BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "").toLowerCase(); 
	    	}
	    }

	    TextView doneTxtView  = (TextView)findViewById(R.id.doneTxt);
	    UtilFunctions.buttonEffect(doneTxtView,JoinNowListener);
	    
	    RoundedImageView takePic = (RoundedImageView) findViewById(R.id.takePicBtn);
	    
	    takePic.setOval(true);
	    
	    UtilFunctions.buttonEffect(takePic,new View.OnClickListener() 
	    {	    	
	    	public void onClick(View v) 
	    	{
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);

				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				String title    = "Select or take a new Picture";
				Intent chooser = Intent.createChooser(i, title);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });

				startActivityForResult(chooser, SELECT_PICTURE);
	    	}
	    });
	    
	    MyEditText passEdit = (MyEditText) findViewById(R.id.passwordEditTxt);
	    // Only onDone matters here: pressing done on the keyboard submits the form just as the
	    // done button does.
	    passEdit.setKeyboardListener(new MyEditText.KeyboardListener()
	    {

			@Override
			public void onKeyboardChange(boolean visible) {
			}

			@Override
			public void onDone() {
				doJoin();
			}
	    	
	    });
	}
	 
	Map<String,String> param = new HashMap<String,String>();

	public static final int MESSAGE_FACEBOOK_SIGNIN    = 1;
	public static final int MESSAGE_USER_CREATED       = 2;
	public static final int MESSAGE_START_LOADING      = 3;

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the activity and
	 * runs handleMessage there.
	 */
	private final Handler mHandler = new Handler() 
	{
		public void handleMessage(Message message)
		{
			if (message.what == MESSAGE_START_LOADING)
			{
				 // No code in this class sends this message; doJoin shows the dialog itself.
				 showLoadingDialog("Connecting...", 10000);
			}
			else if (message.what == MESSAGE_USER_CREATED)
			{
				JSONObject msgJson = (JSONObject) message.obj;
				try 
				{
					// ERR "0" leads to tracking events and a sign-in with the mail and password
					// kept from doJoin; the loading dialog is not stopped in this branch.
					if ((msgJson.getString("ERR").equals("0")) )
					{
						UtilFunctions.trackGAEvent("Setup", "Registration", CreateAccountActivity.this);
				
						FacebookHelper.logCompleteReg ("Email", getBaseContext());
						MixPanelHelper.trackSignUp();
				
						UtilFunctions.logIfDebug("TorvoNor", "Successfully created user!");
						
						SignInActivity.signIn(CreateAccountActivity.this,userMail,userPassword);
					}
					else if (msgJson.getString("ERR").equals("307"))
					{
						stopLoadingDialog();
						UtilFunctions.logIfDebug("TorvoNor", "user exists!");
						Toast.makeText(getBaseContext(),"Email already exists. Please sign in.",Toast.LENGTH_LONG).show();
					}
					else
					{
						stopLoadingDialog();
						UtilFunctions.logIfDebug("TorvoNor", "Problem creating user. ERR = " + msgJson.getString("ERR"));
						Toast.makeText(getApplicationContext(), "There was a problem registering", Toast.LENGTH_LONG).show();
						return;
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	};
}
