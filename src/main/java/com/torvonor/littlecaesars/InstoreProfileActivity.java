/*
 * Settings screen for one branch membership. It fills its views from branch info, the mSiteInfo
 * JSON, default preferences and the shared application object. A background thread turns the
 * current location into an address line and posts it back to the UI thread. Facebook sign-in runs
 * through FacebookHelper: onActivityResult forwards results to it, and any message reaching
 * mHandler switches the views to the connected state. The walk-in switch stores its state per
 * business ID, and notification-distance changes from the seek bar are saved through branch info
 * and sent to the membership update.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InstoreProfileActivity extends InStoreTopBarActivity {
	private TorvoNorApplicationClass		appState;
	private String mAddrStr;
	private SharedPreferences mSettings;
	
	/**
	 * Acts on any message regardless of its content, doing the same view swap used when
	 * preferences already show a Facebook sign-in.
	 */
	private Handler	mHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			findViewById(R.id.connectFbBtn).setVisibility(View.GONE);
			findViewById(R.id.fbConnectedLayout).setVisibility(View.VISIBLE);
			return false;
		}
		
	});
	
	/**
	 * SRC_IN keeps the progress layer's shape but paints it in the branch color, and the
	 * background layer is swapped for the empty-line drawable. The casts require a LayerDrawable
	 * whose progress layer is a ClipDrawable, otherwise a ClassCastException is thrown.
	 */
	private void setProgressBarColor(ProgressBar progressBar){
		LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
		ClipDrawable clipDrawable = (ClipDrawable)layerDrawable.findDrawableByLayerId(android.R.id.progress);
		clipDrawable.setColorFilter(getBranchInfo().getColor1(), PorterDuff.Mode.SRC_IN);
		Drawable bgDrawable = getResources().getDrawable(R.drawable.instore_profile_empty_line);
		layerDrawable.setDrawableByLayerId(android.R.id.background, bgDrawable);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instore_profile);
		setTopBarTitle("Settings");
		appState = (TorvoNorApplicationClass) getApplication();
		
		//get readable location string
		new Thread(){
			@Override
			public void run(){
				try
				{
					Geocoder geoCoder = new Geocoder(InstoreProfileActivity.this);
					Location curLoc = appState.locListener.getLocation();
					UtilFunctions.logIfDebug("profile", "current location: " + curLoc);
					// At most one address is requested, and only the first is used.
					List<Address> addrList = geoCoder.getFromLocation(curLoc.getLatitude(), curLoc.getLongitude(), 1);
					UtilFunctions.logIfDebug("profile", "address list size: " + addrList.size());
					if (addrList != null && addrList.size() > 0){
						Address address = addrList.get(0);
						// The first address line is joined with the locality when one exists, e.g.
						// "12 Main St" and "Springfield" give "12 Main St, Springfield".
						mAddrStr = address.getAddressLine(0);
						if (address.getLocality() != null)
							mAddrStr += ", " + address.getLocality();
						
						UtilFunctions.logIfDebug("profile", "address: " + mAddrStr);
						// Views may only be touched on the UI thread, so the text update is posted
						// there.
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								TextView addrView = (TextView)findViewById(R.id.locationTxt);
								addrView.setText("Located At " + mAddrStr);
							}
						});
					}
				}
				catch(IOException e){
					e.printStackTrace();
				}
				catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		}.start();
		
		// The border is only set when a profile picture exists, so the default button image is
		// shown without one.
		if (appState.profilePicture != null) {
			//set profile image
			UtilFunctions.logIfDebug("TorvoNor", "Profile pic size: " + appState.profilePicture.getHeight());
			((RoundedImageView)findViewById(R.id.addPictureBtn)).setBorderWidth(1);
			((ImageView) findViewById(R.id.addPictureBtn)).setImageBitmap(appState.profilePicture);
		}
		
		TextView siteNameView = (TextView) findViewById(R.id.siteNameTxt);
		siteNameView.setText(getBranchInfo().getBranchName());
		
		//join date and card number
		SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMM dd, yyyy");
		TextView cardNumView = (TextView)findViewById(R.id.cardNumTxt);
		// optString yields an empty string when "card_id" is absent, so the text then reads just
		// "Card Number: ".
		cardNumView.setText("Card Number: " + mSiteInfo.optString("card_id"));
		try {
			// optString returns an empty string when "joined_on" is absent. That empty string
			// fails to parse, and the ParseException skips the issue date only.
			Date joinDate = dateFormatIn.parse(mSiteInfo.optString("joined_on"));
			String dateStr = dateFormatOut.format(joinDate);
			UtilFunctions.logIfDebug("profile", "join date: " + dateStr);	
			TextView dateView = (TextView)findViewById(R.id.issuedTxt);
			dateView.setText("Issued: " + dateStr);
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//user levels
		ImageView newbieView = (ImageView) findViewById(R.id.newbieIm);
		ImageView regView = (ImageView) findViewById(R.id.regIm);
		ImageView vipView = (ImageView) findViewById(R.id.vipIm);
		ThreeCirclesView leftThreeCirc = (ThreeCirclesView) findViewById(R.id.leftThreeCircles);
		ThreeCirclesView rightThreeCirc = (ThreeCirclesView) findViewById(R.id.rightThreeCircles);
		
		//set newbie symbol to color1
		newbieView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_newbie_clip
				, getBranchInfo().getColor1(), getBaseContext()));
		
		// The newbie icon is always tinted with color1. "regular" also colors the left circles and
		// the regular icon, and "vip" colors both circle sets and all icons. Any other value,
		// including the empty string when "level" is missing, leaves the regular and vip icons and
		// the circles as the layout has them.
		String userLevel = mSiteInfo.optString("level");
		if (userLevel.equals("newbie")){
			regView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_regular_clip
					, getResources().getColor(R.color.card_grey), getBaseContext()));
			vipView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_vip_clip
					, getResources().getColor(R.color.card_grey), getBaseContext()));
		}
		else if (userLevel.equals("regular")){
			leftThreeCirc.setColor(getBranchInfo().getColor1());
			regView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_regular_clip
					, getBranchInfo().getColor1(), getBaseContext()));
			vipView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_vip_clip
					, getResources().getColor(R.color.card_grey), getBaseContext()));
		}
		else if (userLevel.equals("vip")){
			leftThreeCirc.setColor(getBranchInfo().getColor1());
			rightThreeCirc.setColor(getBranchInfo().getColor1());
			regView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_regular_clip
					, getBranchInfo().getColor1(), getBaseContext()));
			vipView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_icon_vip_clip
					, getBranchInfo().getColor1(), getBaseContext()));
		}
		
		//settings
		mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		//account name
		String fName = mSettings.getString("FirstName", "");
		String lName = mSettings.getString("LastName", "");
		TextView userNameView = (TextView) findViewById(R.id.userNameTxt);
		userNameView.setText(fName + " " + lName);
		
		//social networks
		if (!mSettings.getBoolean("SignedInFacebook", false)){
			ImageView connectFbBtn = (ImageView) findViewById(R.id.connectFbBtn);
			UtilFunctions.buttonEffect(connectFbBtn, new View.OnClickListener(){
				@Override
				public void onClick(View v){
					TorvoNorApplicationClass app = (TorvoNorApplicationClass) getApplicationContext();
					FacebookHelper.signInFacebook(InstoreProfileActivity.this,
							mHandler, app.Session);
				}
			});	
		} else {
			findViewById(R.id.connectFbBtn).setVisibility(View.GONE);
			findViewById(R.id.fbConnectedLayout).setVisibility(View.VISIBLE);
		}
		
		// The preference key is per business, e.g. business ID 42 gives "fbWalkin42", so each
		// business keeps its own switch state.
		final String fbFieldName = "fbWalkin" + getBranchInfo().getBusinessID();
		
		Switch fbSwitch = (Switch) findViewById(R.id.toggleFb);
		fbSwitch.setThumbColor(getBranchInfo().getColor1());
		fbSwitch.setChecked(mSettings.getBoolean(fbFieldName, false));
		fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the value is stored before the listener
				// returns.
				mSettings.edit().putBoolean(fbFieldName, isChecked).commit();
			}
		});
		
		TextView updatesNameTxt = (TextView) findViewById(R.id.alertNameTxt);
		updatesNameTxt.setText(getBranchInfo().getBranchName() + " may send you messages within this distance");
		
		View alertView = findViewById(R.id.alertLayout);
		// Each new level is stored locally through branch info and also sent as a string under
		// "NotificationDistance" to the membership update for this business.
		UpdatesListener.OnLevelChangeListener levelListener = new UpdatesListener.OnLevelChangeListener(){
			@Override
			public void onLevelChange(int newLevel){
				getBranchInfo().setNotificationLevel(newLevel, getBaseContext());
				appState.updateMembership(getBranchInfo().getBusinessID(), "NotificationDistance", String.valueOf(newLevel));
			}
		};
		
		String brid = getBranchInfo().getBranchID();
		// The starting distance comes from LocationPollerService for this branch ID, and the
		// listener drives alertView and reports changes through levelListener.
		UpdatesListener listener = new UpdatesListener(alertView, brid, LocationPollerService.getNotifyDistance(
				brid, getBaseContext())
				, appState.Session, true, levelListener);
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.updatesSeek);
		// SeekBar extends ProgressBar, so the same tinting applies to its track.
		setProgressBarColor(seekBar);
		seekBar.setOnSeekBarChangeListener(listener);
		
		FontableTextView distTxt = (FontableTextView) findViewById(R.id.updatesTxt);
		distTxt.setBackgroundDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_profile_dist_bg_clip,
				getBranchInfo().getColor1(),
				getBaseContext()));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so FacebookHelper can finish the sign-in started from the connect button,
		// which in turn can message mHandler.
		FacebookHelper.authCallBack(this, requestCode, resultCode, data);
	}
	
}
