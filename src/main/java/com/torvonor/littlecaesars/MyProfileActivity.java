/*
 * Shows the Profile tab and keeps it current. onCreate sets the layout, wires three rows to open
 * their screens and registers a receiver for the membershipsUpdate broadcast, which refreshes the
 * club count while the activity lives. onResume rereads the name, picture, club count and check-in
 * method from the default preferences and appState. The receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The Profile tab: the user's name, picture and number of clubs, and the rows that open the
 * profile editor, the check-in method choice and the walk-in sharing settings.
 */
public class MyProfileActivity extends MenuActivity {
	/** Indexed by the CheckInMethod preference (METHOD_NO_CLICK, METHOD_ONE_CLICK, METHOD_TWO_CLICKS). */
	private static final String[] CHECK_IN_METHOD_NAMES = { "No click", "One click", "Two clicks" };
	/**
	 * Parallel to CHECK_IN_METHOD_NAMES: one index picks both the label and the image, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] CHECK_IN_METHOD_IMAGES = { R.drawable.tristate_0click_image,
			R.drawable.tristate_1click_image, R.drawable.tristate_2click_image };

	private SharedPreferences mSettings;

	/**
	 * Refreshes only the club count, on each membershipsUpdate broadcast from registration in
	 * onCreate until onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNumOfClubs();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setActLayout(R.layout.profile);
		setTopBarTitle("Profile");

		mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		startOnClick(R.id.editProfileLayout, EditProfileActivity.class);
		startOnClick(R.id.oneClickDotsLayout, TriStateActivity.class);
		startOnClick(R.id.postWalkinsLayout, EditWalkinsActivity.class);

		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.membershipsUpdate"));
	}

	/**
	 * Each click starts a new instance of the given activity class from the base context.
	 */
	private void startOnClick(int viewID, final Class<?> actClass) {
		findViewById(viewID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), actClass);
				// Without it MenuActivity keeps its splash over the screen.
				intent.putExtra("firstTime", false);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the size of appState.memberships at the moment of the call, so an empty list shows 0.
	 */
	private void updateNumOfClubs() {
		((TextView) findViewById(R.id.numOfClubs)).setText(String.valueOf(appState.memberships.size()));
	}

	/**
	 * Everything shown may have been changed by the screens this one opens.
	 */
	@Override
	protected void onResume() {
		// Missing names default to empty, and trim drops the joining space: with only a last name
		// the label shows just that name, and with neither it is empty.
		String fName = mSettings.getString("FirstName", "");
		String lName = mSettings.getString("LastName", "");
		((TextView) findViewById(R.id.userNameTxt)).setText((fName + " " + lName).trim());

		// Without a stored picture the button keeps the image it already has.
		if (appState.profilePicture != null) {
			((ImageView) findViewById(R.id.addPictureBtn)).setImageBitmap(GalleryActivity.getRoundBitmap(appState.profilePicture));
		}

		updateNumOfClubs();

		int checkInMethod = mSettings.getInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK);
		// A stored value outside 0 to 2 leaves both the label and the image as they were.
		if (checkInMethod >= 0 && checkInMethod < CHECK_IN_METHOD_NAMES.length) {
			((TextView) findViewById(R.id.checkInStateTxt)).setText(CHECK_IN_METHOD_NAMES[checkInMethod]);
			((ImageView) findViewById(R.id.tristateImage)).setImageResource(CHECK_IN_METHOD_IMAGES[checkInMethod]);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
