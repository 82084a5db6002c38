/*
 * A profile editing screen. onCreate fills the name and email fields from default shared
 * preferences and adds touch listeners that scroll the form so the touched field stays visible.
 * The save handler checks the email and any password change, writes the new values to preferences,
 * sends an "edit" request on a background thread and closes the screen. onResume shows the stored
 * profile picture and opens CameraPreview when the picture button is tapped.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends MenuActivity {
	/**
	 * The pattern allows 1 to 256 letters, digits or + . _ % - before "@". After "@" it needs a
	 * label that starts with a letter or digit, followed by one or more dot-prefixed labels.
	 */
	public static final Pattern EMAIL_ADDRESS = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
	private static final int SCROLL_DIST_DIP = 58;
	private SharedPreferences mSettings;

	private EditText fNameEdit;
	private EditText lNameEdit;
	private EditText mailEdit;
	private EditText curPwdEdit;
	private EditText newPwdEdit;
	private EditText conPwdEdit;

	private ScrollView mScroll;
	private int mScrollDist;

	private TorvoNorApplicationClass appState;

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		CharSequence inputStr = email;

		Matcher matcher = EMAIL_ADDRESS.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * This runs again each time the screen returns, for example from CameraPreview, so a newly
	 * taken picture appears.
	 */
	@Override
	protected void onResume(){
		ImageView addPicPlus = (ImageView) findViewById(R.id.addPicturePlus);
		ImageView addPicBtn = (ImageView) findViewById(R.id.addPictureBtn);

		if (appState.profilePicture != null) {
			UtilFunctions.logIfDebug("TorvoNor", "Profile pic size: " + appState.profilePicture.getHeight());
			Bitmap profilePic = GalleryActivity.getRoundBitmap(appState.profilePicture);
			addPicBtn.setImageBitmap(profilePic);
			addPicPlus.setVisibility(View.VISIBLE);
		}
		else
			addPicPlus.setVisibility(View.GONE);
		
		addPicBtn.setOnClickListener(new View.OnClickListener(){
	           public void onClick(View v) {
	        	   Intent addPicIntent = new Intent(getBaseContext(), CameraPreview.class);
				   startActivity(addPicIntent);
	           }
	       });
		
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setActLayout(R.layout.edit_profile);
		setTopBarTitle("Edit Profile");
		
		setKeepLocationActive(true);
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		appState = ((TorvoNorApplicationClass) getApplication());
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The scroll step is 58 dip in pixels. At density 1.5 it is 87 px, so the email field
		// scrolls to 87, current password to 174, new password to 261 and confirm to 348.
		mScrollDist = (int) (SCROLL_DIST_DIP * dm.density);

		String fName = mSettings.getString("FirstName", "");
		String lName = mSettings.getString("LastName", "");
		String eMail = mSettings.getString("Email", "");

		fNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lNameEdit = (EditText) findViewById(R.id.lastNameEdit);
		mailEdit = (EditText) findViewById(R.id.mailEdit);

		curPwdEdit = (EditText) findViewById(R.id.curPwdEdit);
		newPwdEdit = (EditText) findViewById(R.id.newPwdEdit);
		conPwdEdit = (EditText) findViewById(R.id.conPwdEdit);

		mScroll = (ScrollView) findViewById(R.id.scrollView);
		if (fName.length() > 0) {
			fNameEdit.setText(fName);
		}
		if (lName.length() > 0) {
			lNameEdit.setText(lName);
		}
		if (eMail.length() > 0) {
			mailEdit.setText(eMail);
		}

		mailEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mScroll.smoothScrollTo(0, mScrollDist);
				UtilFunctions.logIfDebug("editProfile",
						"scroll position:" + mScroll.getScrollY());
				// Returning false lets the EditText still handle the touch, so it gets focus and
				// the keyboard as usual.
				return false;
			}
		});

		curPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mScroll.smoothScrollTo(0, mScrollDist * 2);
				UtilFunctions.logIfDebug("editProfile",
						"scroll position:" + mScroll.getScrollY());
				return false;
			}
		});

		newPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mScroll.smoothScrollTo(0, mScrollDist * 3);
				UtilFunctions.logIfDebug("editProfile",
						"scroll position:" + mScroll.getScrollY());
				return false;
			}
		});

		conPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mScroll.smoothScrollTo(0, mScrollDist * 4);
				UtilFunctions.logIfDebug("editProfile",
						"scroll position:" + mScroll.getScrollY());
				return false;
			}
		});

		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newMail = mailEdit.getText().toString();

				// An invalid email empties the field and its hint and shows the invalid
				// background. The scroll listener is then replaced by one that restores the normal
				// background on the next touch.
				if (!isEmailValid(newMail)) {
					mailEdit.setText("");
					mailEdit.setHint("");
					mailEdit.setBackgroundResource(R.drawable.edit_text_bg_invalid_email);
					mailEdit.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							mailEdit.setBackgroundResource(R.drawable.rounded_rectangle_txtbox);
							return false;
						}
					});
				} else {
					String newPwd = newPwdEdit.getText().toString();
					String conPwd = conPwdEdit.getText().toString();
					String curPwd = curPwdEdit.getText().toString();
					
					boolean anyPwdChange = false;
					// A password change is detected only when the new or confirm field is
					// non-empty. Text typed only in the current-password field does not trigger
					// the password checks.
					if (!newPwd.equals("") || !conPwd.equals(""))
						anyPwdChange = true;
					
					if (anyPwdChange) {
						if (!newPwd.equals(conPwd)) {
							Toast.makeText(getBaseContext(),
									"Password does not match!",
									Toast.LENGTH_LONG).show();
							return;
						}
						String correctPwd = mSettings
								.getString("Password", "");
						// The current password is accepted if either its MD5 hash or the raw text
						// equals the stored value. After a change, the stored value is the hash
						// written below.
						if (!SignInActivity.MD5_Hash(curPwd).equals(correctPwd) && !curPwd.equals(correctPwd)) {
							UtilFunctions.logIfDebug("editProfile",
									"Incorrect password!");
							Toast.makeText(getBaseContext(),
									"Incorrect password!", Toast.LENGTH_LONG)
									.show();
							return;
						}
					}

					// Preferences are updated before the server call, so the local values change
					// whatever the server replies.
					SharedPreferences.Editor mEditor = mSettings.edit();
					final String newFirstName = fNameEdit.getText().toString();
					final String newLastName = lNameEdit.getText().toString();
					mEditor.putString("FirstName", newFirstName);
					mEditor.putString("LastName", newLastName);
					mEditor.putString("Email", newMail);
					
					Crashlytics.setUserIdentifier(newMail);

					if (anyPwdChange)
						mEditor.putString("Password", SignInActivity.MD5_Hash(newPwd));

					// commit() writes synchronously before the request thread starts.
					mEditor.commit();

					final Map<String, String> param = new HashMap<String, String>();
					param.put("Session", appState.Session);
					param.put("fname", newFirstName);
					param.put("lname", newLastName);
					param.put("email", newMail);
					
					if (anyPwdChange) {
						param.put("old_password", curPwd);
						param.put("new_password", newPwd);
					}

					// The network call runs off the UI thread. Its reply is only logged, and a
					// missing "ERR" key is caught as a JSONException.
					Thread editProfileThread = new Thread() {

						@Override
						public void run() {
							JSONObject result = JSONHelper.callFunction("edit",
									param, true);

							try {
								UtilFunctions.logIfDebug("profile",
										"reply from server: ERR = "
												+ result.get("ERR"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					editProfileThread.start();

					// The screen closes at once without waiting for the server reply.
					finish();
				}
			}
		});
	}
}
