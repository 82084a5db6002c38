/*
 * Drives the in-store screen: a splash with the branch logo, then a status card, rewards pager,
 * reviews, photo previews and social links. onCreate resolves the BranchInfo from an intent
 * parcel, app state or saved state, and starts background work: the large-logo load, the site-info
 * request (which then fetches the small logo) and, except on an owner's first visit, the photo
 * preview request and a minimum splash timer. Three ready flags set by those paths gate
 * initSiteContent, which runs on the main handler, fills the views and picks a promotion
 * animation, a redeem or check-in card, or hiding the splash. Back navigation ends in
 * finishAndGoHome.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from InStoreTopBarActivity (mBrInfo, mSiteInfo, mSmallLogo,
 * mPreferences, mRedeemDialogShown and the splash and redeem helpers); the fields below are the
 * screen's own, many of them written by background threads and read on the main thread.
 */
public class InstoreMain extends InStoreTopBarActivity{
	/**
	 * Starts true so that an initSiteContent run before the first onResume makes the splash GONE
	 * at once instead of calling hideSplash; onPause sets it again and onResume clears it.
	 */
	private boolean mIsPaused = true;
	/**
	 * Set by the small-logo thread once its download attempt is over, whether or not a logo was
	 * found.
	 */
	private boolean mSiteLogoReady = false;
	/**
	 * Set by initIfReady after MIN_SPLASH_TIME, or at once on an owner's first visit, when no
	 * timer is posted.
	 */
	private boolean mMinTimePassed = false;
	/**
	 * Set by the site-info thread after the response has been handled; together with the two flags
	 * above it gates initSiteContent.
	 */
	private boolean mSiteInfoReady = false;
	/**
	 * Parallel lists: index i in each of the five describes the same photo. GetPhotoPreviewThread
	 * replaces them on each run and they are handed whole to ShowPictureActivity.
	 */
	private ArrayList<String> mImagePaths = new ArrayList<String>();
	private ArrayList<String> mImageDates = new ArrayList<String>();
	private ArrayList<String> mImageDescs = new ArrayList<String>();
	private ArrayList<String> mUserNames = new ArrayList<String>();
	private ArrayList<String> mProfilePics = new ArrayList<String>();
	/**
	 * Becomes true after a full photo list has been parsed; preview taps do nothing until then.
	 */
	private boolean mImageDataReady = false;
	/**
	 * Minimum splash time in milliseconds before initIfReady lets content be built.
	 */
	private static final long MIN_SPLASH_TIME = 2500;
	protected boolean mYelpIsShown;
	private ImageLoader mImageLoader;
	protected Bitmap mLargeLogo;
	protected boolean mIsAndroidActive;
	private TorvoNorApplicationClass appState;
	/**
	 * Prefix of cached large-logo files in internal storage; the full name also carries the branch
	 * id and the logo URL's file part, as built in getLargeLogo.
	 */
	private static final String LOGO_FILE_PREFIX = "largeLogo_";
	protected TokensPagerAdapter mTokensPagerAdapter;
	private PunchCardInfo mPunchcardTokenInfo;
	private ImageView mYelpView;
	private RewardsPagerAdapter mRewardsPagerAdapter;
	private TokenInfo mFBTokenInfo;
	private boolean mRateUsIsShown;
	private LinearLayout mPicPreviewLayout;
	/**
	 * Set in initSiteContent from BranchInfo.distanceFrom; shouldShowCheckin compares it with 150
	 * and the distance label with 16.
	 */
	private int mDistance; //distance from the site
	private StatusIconFlipper mStatusFlipper;
	/**
	 * Looked up lazily on the first configuration change and null until then, which onBackPressed
	 * checks.
	 */
	private HorizontalCardLayout mHorizontalCard;
	
	/**
	 * Runs after a successful QR scan: the superclass handles it first, then the punch card pages
	 * are redrawn, and when the locked punch card's reached count is 0 the redeem buttons are
	 * bound to the unlocked card and the redeem layout fades in.
	 */
	@Override
	protected void onGoodQR() {
		super.onGoodQR();
		mRewardsPagerAdapter.refreshPunchCardDisplay();
		if (appState.getLockedPunchCard().getReached() == 0){
			attachRedeemButtons(appState.getUnLockedPunchCard());
			UtilFunctions.fadeViewIn(findViewById(R.id.redeemLayout));	
		}
	}
	
	/**
	 * Refreshes memberships on a new thread and the nearby-sites list before leaving. An out-store
	 * intent stored in app state wins; otherwise AreYouHereActivity is started only when this
	 * screen was opened from home, with a UAIntent extra, on a low-memory device or through the
	 * owner first-visit path, and in other cases no activity is started. The method never calls
	 * finish() itself.
	 */
	private void finishAndGoHome(){
		UtilFunctions.logIfDebug("instore", "finishAndGoHome! ");
		new GetMembershipsThread(appState).start();
		appState.locListener.getRUHereSitesList();
		Intent outStoreIntent = appState.getOutStoreIntent();
			
		if (outStoreIntent != null){
			startActivity(outStoreIntent);
			overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		}else{
			if (getIntent().getBooleanExtra("fromHome", false) || getIntent().getBooleanExtra("UAIntent", false)
					|| UtilFunctions.isLowMemDevice() || mFromSignIn){
				UtilFunctions.logIfDebug("instore", "starting outstore! ");
				Intent homeIntent = new Intent(getBaseContext(), AreYouHereActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				//do a clear top here to prevent more than one Are you here activity from being opened up
				startActivity(homeIntent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);	
			}
		}		
		// Sent on every path, including the one that starts nothing.
		sendBroadcast(new Intent("com.torvonor.littlecaesars.finishInstoreActivity"));
	}
	
	/**
	 * Runs on its own thread, started by getSiteInfo. The small logo is fetched only for a
	 * non-empty URL and stored both in mSmallLogo and on the BranchInfo; the ready flag is set
	 * even when nothing was downloaded, so a missing URL does not hold up the splash.
	 */
	private void getSiteLogo() {
		new Thread() {
			public void run() {
				if (mBrInfo.getSmallLogoUrl() != null && !mBrInfo.getSmallLogoUrl().equals("")) {
					mSmallLogo = UtilFunctions
							.loadImageFromURL(mBrInfo.getSmallLogoUrl());
					mBrInfo.setSmallLogoBmp(mSmallLogo);
				}

				mSiteLogoReady = true;
				UtilFunctions.logIfDebug("instore", "mSiteLogoReady! ");
				// Only the timer flag is checked here: the site info is applied before this
				// thread starts. initIfReady checks the other two flags when the timer fires later.
				if (mMinTimePassed)
					mHandler.post(initSiteContent);

			}
		}.start();

	}
	
	/**
	 * Called on a background thread from onCreate. It picks a cache file name, from the large-logo
	 * URL when there is one, else the first cached file for this branch, and shows the decoded
	 * file in the welcome image. On a cache miss it shows the small logo instead and, when a URL
	 * exists, downloads the large logo into the cache; that download is not shown on this visit,
	 * only on a later one that finds the file.
	 */
	private void getLargeLogo() {
		final String logoURL = mBrInfo.getLargeLogoUrl();
		String logoFileName = "";
		
		if (logoURL != null && !logoURL.equals("")){
			UtilFunctions.logIfDebug("instore", "logoURL = " + logoURL);
			
			try {
				URL logo_url = new URL(logoURL);
				// Example: branch id 42 and a URL whose file part is /img/logo.png give
				// largeLogo_42_/img/logo.png here, and largeLogo_42_imglogo.png once the slashes
				// are removed below; getFile also keeps any query string.
				logoFileName = LOGO_FILE_PREFIX + mBrInfo.getBranchID() + "_" + logo_url.getFile();
				UtilFunctions.logIfDebug("instore", "tempFileName = " + logoFileName);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			// Slashes are stripped because openFileInput and openFileOutput take plain file names,
			// not paths.
			logoFileName = logoFileName.replace("/", "");
			
		}else{		
			// With no URL on the current BranchInfo, the cache is searched by prefix plus branch
			// id, so a logo saved on an earlier visit can still be shown.
			File[] logoFiles = getFilesDir().listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					
					return filename.startsWith(LOGO_FILE_PREFIX + mBrInfo.getBranchID());
				}
			});
			
			// No URL and no cached file: the welcome image is left as it is.
			if (logoFiles.length > 0)
				logoFileName = logoFiles[0].getName();
			else
				return;
		}
		
		UtilFunctions.logIfDebug("instore", "logoFileName = " + logoFileName);
		
		final ImageView largeLogoView = (ImageView) findViewById(R.id.welcomeImage);
		try {
			
			// A missing file throws FileNotFoundException, so the catch block below is the
			// cache-miss path.
			FileInputStream fis = openFileInput(logoFileName);
			
			final Bitmap largeLogo = BitmapFactory.decodeStream(fis);
			// This method runs off the main thread, so the bitmap is set through post on the view.
			if (largeLogoView != null)
				largeLogoView.post(new Runnable() {
					
					@Override
					public void run() {
						largeLogoView.setImageBitmap(largeLogo);
						
					}
				});
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			UtilFunctions.logIfDebug("instore", "file not found. downloading... ");
			
			// While the large logo is missing, the image loader fills the welcome image with the
			// small logo.
			if (!mBrInfo.getSmallLogoUrl().equals("") && largeLogoView != null)
				mImageLoader.DisplayImage(mBrInfo.getSmallLogoUrl(), largeLogoView);
			
			if (logoURL != null && !logoURL.equals("")){
				
				if (largeLogoView != null)
				largeLogoView.post(new Runnable() {
					
					@Override
					public void run() {
						// Both dimensions switch to WRAP_CONTENT, and requestLayout makes the new
						// parameters take effect on the next layout pass.
						largeLogoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						largeLogoView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						
						largeLogoView.requestLayout();
					}
				});
				
				// Copied into a final local so the anonymous thread can read it.
				final String fileName = logoFileName;
				
				new Thread(){
					public void run() {
						mLargeLogo = UtilFunctions.loadImageFromURL(logoURL);
						UtilFunctions.logIfDebug("instoreMenu", "finished downloading large logo!");
						// A failed download caches nothing, so the next visit downloads again.
						if (mLargeLogo == null)
							return;
						
						FileOutputStream fos;
						try {
							fos = InstoreMain.this.openFileOutput(fileName, Context.MODE_PRIVATE);
							// PNG is lossless, so compress ignores the quality value of 100; the
							// file name matches the one looked up above, so the next visit takes
							// the openFileInput path.
							mLargeLogo.compress(Bitmap.CompressFormat.PNG, 100, fos);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				
			}
			
		}
		
	}
		
	/**
	 * Reads the current location on the calling thread, then requests insideapp/init on a new
	 * thread. With a known branch id only Session and brid are sent; otherwise the package name
	 * and latitude and longitude are sent instead. The response fills mSiteInfo, app state, the
	 * BranchInfo content and the instore token and punch card lists before getSiteLogo runs.
	 */
	private void getSiteInfo() {
		
		final Location myLoc = appState.getCurrentLocation();
		
		new Thread() {
			public void run() {
				String brid = mBrInfo.getBranchID();

				Map<String, String> param = new HashMap<String, String>();
				param.put("Session", appState.Session);

				if (brid != null && !brid.equals("")) { // if the user came from
														// a popup, he will
														// already have the brid
														// in the intent
					param.put("brid", brid);
				} else {
					param.put("bundle_id", getPackageName());
					param.put("lat",
							String.valueOf(myLoc.getLatitude()));
					param.put("long",
							String.valueOf(myLoc.getLongitude()));
				}

				try {
					// mSiteInfo and appState.instoreSiteInfo end up holding the same object.
					mSiteInfo = JSONHelper.callFunction(
							"insideapp/init", param);

					// android_active counts as true only for the exact string 1; a missing key
					// gives an empty string from optString and so false.
					mIsAndroidActive = mSiteInfo.optString("android_active")
							.equals("1");
					
					appState.instoreSiteInfo = mSiteInfo;
					
					JSONArray instoreTokens = mSiteInfo.getJSONArray("tokens");

					mBrInfo.setContent(mSiteInfo
							.getJSONObject("branch_data"));
					mBrInfo.setInstoreInfo(mSiteInfo);
					
					if (!mBrInfo.isOnSite()) // don't show spotted when they arrive at the store
						enableSpottedPopup();
					
					appState.setInstoreTokenList(instoreTokens, mBrInfo);

					if (!appState.instorePunchCardList.isEmpty()) {
						// Only the first punch card is kept as mPunchcardTokenInfo and given this
						// activity through setAct.
						mPunchcardTokenInfo = appState.instorePunchCardList
								.get(0);
						mPunchcardTokenInfo.setAct(InstoreMain.this);
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The site logo fetch starts only after branch_data, the tokens and the punch
				// cards have been applied, and also after a bad response, so the logo flag is
				// always set.
				getSiteLogo();
				mSiteInfoReady = true;
				// Both other flags are checked here because the timer and the logo thread may
				// finish in either order. Example: if the timer fired at 2500 ms and the logo
				// finished before this line, this is the post that builds the content; if the logo
				// is still loading, the logo thread posts instead.
				if (mMinTimePassed && mSiteLogoReady)
					mHandler.post(initSiteContent);
			}
		}.start();

	}

	/**
	 * Created during field initialization of the activity, which happens on the main thread, so
	 * everything posted here runs on the UI thread.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Set on the owner first-visit path in onCreate; finishAndGoHome then opens
	 * AreYouHereActivity.
	 */
	private boolean mFromSignIn = false;

	/**
	 * Posted MIN_SPLASH_TIME after onCreate. If the site info and logo are both ready it posts
	 * initSiteContent with a further 100 ms delay; otherwise whichever background thread finishes
	 * later posts it when it sees mMinTimePassed.
	 */
	private Runnable initIfReady = new Runnable() {
		public void run() {
			UtilFunctions.logIfDebug("instore", "mMinTimePassed! ");
			mMinTimePassed = true;

			if (mSiteLogoReady && mSiteInfoReady){
				
				UtilFunctions.logIfDebug("instore", "posting runnable! ");
				mHandler.postDelayed(initSiteContent, 100);
			}

		}
	};

	/**
	 * Called after the redeem dialog is hidden: the check-in prompt follows when shouldShowCheckin
	 * holds, otherwise the splash goes away.
	 */
	@Override
	protected void onHideRedeem() {
		if (shouldShowCheckin())
			showCheckInCard();
		else
			hideSplash();
		
	}
	
	/**
	 * Shows the status promotion over the splash. Silver sets a static image, starts the button
	 * transition at once and returns. Gold and platinum set two labels, colors and a frame
	 * animation, then run a timed sequence: the background view animates at 1000 ms, the frames
	 * start and the flipper moves to the second label at 1200 ms, and the button transition starts
	 * at 1560 ms. The button fades the layout out and hides the splash.
	 */
	private void showPromote(){
		final View promoteLayout = findViewById(R.id.promoteLayout);
		UtilFunctions.fadeViewIn(promoteLayout);
		
		final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.promoteFlipper);
		TextView tv0 = (TextView) flipper.getChildAt(0);
		TextView tv1 = (TextView) flipper.getChildAt(1);
		
		final PromoteButtonView btn = (PromoteButtonView) findViewById(R.id.promoteButton);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UtilFunctions.fadeViewOut(promoteLayout);
				hideSplash(false);
				
			}
		});
		
		final PromoteBGView promoteView = (PromoteBGView) findViewById(R.id.promoteView);
		final ImageView promoteIm = (ImageView) findViewById(R.id.promoteImage);
		String animPrefix = "";
		
		if (mBrInfo.getUserStatus().equals("silver")){
			
			promoteLayout.setBackgroundColor(getResources().getColor(R.color.silver));
			tv0.setText("Silver Member");
			btn.setColors(getResources().getColor(R.color.silver_dark), 
					getResources().getColor(R.color.silver_dark));
			btn.startTransition(promoteLayout);
			promoteIm.setImageResource(R.drawable.silvergold01);
			
			promoteView.setVisibility(View.GONE);
			
			return;
				
		}else if (mBrInfo.getUserStatus().equals("gold")){
			promoteLayout.setBackgroundColor(getResources().getColor(R.color.gold));
			tv0.setText("Silver Member");
			tv1.setText("Gold Member");
			btn.setColors(getResources().getColor(R.color.silver_dark), 
					getResources().getColor(R.color.gold_dark));
			promoteView.setColors(getResources().getColor(R.color.silver), 
					getResources().getColor(R.color.gold));
			promoteIm.setBackgroundResource(R.anim.silver_to_gold);
			animPrefix = "silvergold";
						
		}else if (mBrInfo.getUserStatus().equals("platinum")){
			promoteLayout.setBackgroundColor(getResources().getColor(R.color.platinum));
			tv0.setText("Gold Member");
			tv1.setText("Platinum Member");
			btn.setColors(getResources().getColor(R.color.gold_dark), 
					getResources().getColor(R.color.platinum_dark));
			promoteView.setColors(getResources().getColor(R.color.gold), 
					getResources().getColor(R.color.platinum));
			promoteIm.setBackgroundResource(R.anim.gold_to_platinum);
			
			animPrefix = "goldplat";
		}
		
		Animation inAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_trans_in);
		Animation outAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.left_trans_out);
		// The incoming label overshoots slightly before settling; both directions take 500 ms.
		inAnim.setDuration(500);
		inAnim.setInterpolator(new OvershootInterpolator());
		outAnim.setDuration(500);
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		
		// The background was set to an animation resource above for gold and platinum; the loop
		// below appends more frames to it.
		final AnimationDrawable animDr = (AnimationDrawable) promoteIm.getBackground();
		
		// Frames 02 to 39 are looked up by name, 38 frames at 40 ms each, about 1.5 s. Example: i
		// = 5 with prefix goldplat gives goldplat05 and i = 12 gives goldplat12; a name with no
		// drawable throws NoSuchFieldException and that frame is skipped.
		for (int i = 2; i <= 39; i++) {
			try {
				String frameName;
				
				if (i < 10)
					frameName = animPrefix+"0"+String.valueOf(i);
				else
					frameName = animPrefix+String.valueOf(i);
				
				// Reflection on the generated R.drawable class turns the frame name into its
				// resource id; getInt(null) works because the field is static.
				int resID = R.drawable.class.getField(frameName).getInt(null);
				
				animDr.addFrame(getResources().getDrawable(resID), 40);
				
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} 
			
		}
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				promoteView.startAnim();				
			}
		}, 1000);
		
		promoteIm.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				animDr.start();				
				
			}
		}, 1200);
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				flipper.showNext();
			}
		}, 1200);
		
		// Starts 360 ms after the flipper begins its 500 ms switch to the second label.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				btn.startTransition(findViewById(R.id.promoteLayout));
			}
			
		}, 1200 + 360);
	}
	
	/**
	 * Offers check-in only near but not at the site and with nothing pending. Example: mDistance
	 * 120 with the user not on site and no pending check-in gives true; 150 or more gives false.
	 * initSiteContent sets mDistance before its own call.
	 */
	private boolean shouldShowCheckin(){
		UtilFunctions.logIfDebug("instore", "mDistance = " + mDistance);
		return mDistance < 150 && !mBrInfo.isOnSite() && !mBrInfo.isHasPending();
	}
	
	/**
	 * Builds the in-store content. It may be posted from more than one thread. It does work only
	 * while the screen is not finishing and the splash is still visible.
	 */
	private Runnable initSiteContent = new Runnable() {

		@Override
		public void run() {
			UtilFunctions.logIfDebug("instore", "initializing content! ");
			final InstoreSplashView splashView = (InstoreSplashView) findViewById(
					R.id.splashLayout);

			// The isFinishing check keeps a late post from touching a closing screen; the
			// visibility check makes a post that arrives after the splash was made GONE do
			// nothing.
			if (!isFinishing() && splashView.getVisibility() == View.VISIBLE) {
				
				// For native branches renderBranchColor repaints with the fetched colors and also
				// restarts the photo preview and the cover image.
				if (mBrInfo.isNative())
					renderBranchColor();
				
				// Computed here, before shouldShowCheckin reads it below.
				mDistance = mBrInfo.distanceFrom(appState.locListener.getLocation());
				
				// Order of choice: a fresh status promotion, then a fresh token or a check-in
				// offer, both skipped in see-your-app mode; otherwise the splash goes, at once
				// when paused and through hideSplash when not.
				if (!splashView.isSeeAppMode() && appState.hasFreshStatus){
					showPromote();
				}else if (!splashView.isSeeAppMode() && (appState.hasFreshToken() || shouldShowCheckin())){
					displaySplashCard();
					
				}else if (mIsPaused){
					splashView.setVisibility(View.GONE);
				}else
					hideSplash();
				
				((TextView) findViewById(R.id.userDetailsAddressTxt))
						.setText(mBrInfo.getAddress());
				
				// Example labels: on site gives Here; not on site with mDistance 10 gives Steps
				// away; larger values keep the formatter's text.
				String distStr = AllSpotsListAcitivity.convertDistInstore(mDistance);
				
				if (mBrInfo.isOnSite())
					distStr = "Here";
				else if (mDistance < 16)
					distStr = "Steps away";
				
				findViewById(R.id.topAddressLayout).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openMap();
								
							}
						});
				
				((TextView) findViewById(R.id.userDetailsdistTxt)).setText(distStr);

				TextView immAlertTxt = (TextView) findViewById(R.id.immAlertTxt);

				// A positive numImmediates shows as a count; zero or less hides the badge but
				// keeps its space, since INVISIBLE is used.
				if (appState.numImmediates > 0) {
					immAlertTxt.setText(String.valueOf(appState.numImmediates));
					immAlertTxt.setVisibility(View.VISIBLE);
				} else {
					immAlertTxt.setVisibility(View.INVISIBLE);
				}

				// determine whether to show the chat alert
				
				setChatAlertVisibility();
				
				setPhoneButton();
								
				LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);
				UtilFunctions.logIfDebug("instore", "bottomLayout.getChildCount() = " + bottomLayout.getChildCount());

				// The layout starts with two children; social items are added only while that is
				// still true, so a second run does not add them again. If no social URL exists the
				// count stays two and a rerun adds nothing either.
				if (bottomLayout.getChildCount() == 2)
					for (String socialType : SocialBarItemView.getAllTypes()) {
						if (getBranchInfo().hasSocialURL(socialType)) {
							bottomLayout.addView(new SocialBarItemView(getBaseContext(), 
									socialType, getBranchInfo()));
						}
					}
				
				//setup the colors here
				
				ImageView userPin = (ImageView) findViewById(R.id.userDetailsPin);
				ImageView userArrow = (ImageView) findViewById(R.id.userDetailsArrow);
				ImageView userPic = (ImageView) findViewById(R.id.addPictureBtn);
				
				userPin.setImageDrawable(UtilFunctions.getColorFilledImage(
						R.drawable.user_details_pin, 
						mBrInfo.getColor1(), getBaseContext()));
				userArrow.setImageDrawable(UtilFunctions.getColorFilledImage(
						R.drawable.user_details_arrow, 
						mBrInfo.getColor1(), getBaseContext()));
				// Only the placeholder is tinted here; onResume sets the real picture when one
				// exists.
				if (appState.profilePicture == null)
					userPic.setImageDrawable(UtilFunctions.getColorFilledImage(
							R.drawable.no_profile_picture_clip, 
							mBrInfo.getColor1(), getBaseContext(), true));
				
				if (mBrInfo.isOnSite()){
					// Delayed by 1000 ms on the activity handler, so it runs after this method has
					// finished building the screen.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							showOnSiteMessage();
						}
					}, 1000);					
				}
				
				// Missing names fall back to defaults: with neither stored the card reads Your
				// Status Card followed by a space, since the empty last name is still joined.
				String fName = mPreferences.getString("FirstName", "Your Status Card");
				String lName = mPreferences.getString("LastName", "");
				
				final TextView userNameView = (TextView) findViewById(R.id.userNameTxt);
				final TextView userNameBigView = (TextView) findViewById(R.id.bigCardUserNameTxt);
				final InstoreTopCardLayout topCardLayout = (InstoreTopCardLayout) findViewById(R.id.instoreTopCardLayout);
				final UserDetailsFlipper flipper = (UserDetailsFlipper) findViewById(R.id.userDetailsFlipper);
				final ImageView bigCardStatusIm = (ImageView) findViewById(R.id.bigCardStatusIm);
				final ImageView bigCardBG = (ImageView) findViewById(R.id.bigCardBGImage);
				
				userNameView.setText(fName + " " + lName);
				userNameBigView.setText(fName + " " + lName);
				
				mYelpView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						toggleOrientation();
						
					}
				});
				
				final TextView bigCardRewardView = (TextView) findViewById(R.id.bigCardRewardTxt);
				final TextView bigCardShowThisView = (TextView) findViewById(R.id.bigCardShowThisTxt);
				FontableTextView siteNameBigCardTxt = (FontableTextView) findViewById(R.id.bigCardSiteNameTxt);
				siteNameBigCardTxt.setText(mBrInfo.getBranchName());
				
				mStatusFlipper = (StatusIconFlipper) findViewById(R.id.statusFlipper);
				
				// The last child of the status flipper is the rotate icon, tinted with the branch
				// color.
				ImageView rotateIm = (ImageView) mStatusFlipper.getChildAt(mStatusFlipper.getChildCount() - 1);
				rotateIm.setImageDrawable(UtilFunctions.getColorFilledImage(
						R.drawable.rotate_your_phone, 
						mBrInfo.getColor1(), getBaseContext()));
				
				ViewPager rewardsPager = (ViewPager) findViewById(
		                R.id.rewardsPager);
				DotsLayout rewardsDots = (DotsLayout) findViewById(
		                R.id.rewardsDotsLayout);
		        
				// A new adapter is made on each run; onResume and onGoodQR use it through
				// mRewardsPagerAdapter, and onResume skips it while it is still null.
				mRewardsPagerAdapter = new RewardsPagerAdapter(
		                getBaseContext(), mBrInfo, rewardsDots, rewardsPager, mStatusFlipper);

		        rewardsPager.setAdapter(mRewardsPagerAdapter);
		        
				// With a status the screen may rotate to show the landscape card; without one it
				// stays portrait and the big card shows a placeholder.
				if (appState.hasStatus) {
					
					TextView nextStatusView = (TextView) findViewById(R.id.nextStatusTxt);
					TextView remainingView = (TextView) findViewById(R.id.remainingVisitsTxt);

					// Remaining count to the next level: nextStatusCnt 10 and nextStatusReached 7
					// show 3.
					remainingView.setText(String.valueOf(appState.nextStatusCnt
							- appState.nextStatusReached));

					ImageView statusIm = (ImageView) findViewById(R.id.userStatusIm);
					
					//set the status reward text in the big card
					
					bigCardRewardView.setText(appState.statusTokenInfo.getReward());
					
					// Silver and gold start the details flipper and name the next level; platinum
					// names none and instead switches the big-card texts to white.
					if (mBrInfo.getUserStatus().equals("silver")) {

						statusIm.setImageResource(R.drawable.status_silver_small);
						flipper.startFlippingDelayed();
						topCardLayout.setStatusBmp(R.drawable.status_silver);
						bigCardBG.setImageResource(R.drawable.silver_big);
						bigCardStatusIm.setImageResource(R.drawable.big_card_status_silver);
						
						nextStatusView.setText("Gold");
						nextStatusView.setTextColor(getResources().getColor(
								R.color.gold));

					} else if (mBrInfo.getUserStatus().equals("gold")) {
						statusIm.setImageResource(R.drawable.status_gold_small);
						flipper.startFlippingDelayed();
						
						topCardLayout.setStatusBmp(R.drawable.status_gold);
						bigCardBG.setImageResource(R.drawable.gold_big);
						bigCardStatusIm.setImageResource(R.drawable.big_card_status_gold);
						
						nextStatusView.setText("Platinum");
						nextStatusView.setTextColor(getResources().getColor(
								R.color.menu_blue));

					} else if (mBrInfo.getUserStatus().equals("platinum")) {
						statusIm.setImageResource(R.drawable.status_platinum_small);
						
						topCardLayout.setStatusBmp(R.drawable.status_platinum);
						
						bigCardBG.setImageResource(R.drawable.platinum_big);
						
						bigCardStatusIm.setImageResource(R.drawable.big_card_status_platinum);
						
						// setShadowLayer(2, 0, 2, ...) draws a shadow with radius 2, no horizontal
						// offset and 2 px down, in black with alpha 0xb0, about 69 percent.
						userNameBigView.setTextColor(Color.WHITE);
						userNameBigView.setShadowLayer(2, 0, 2, Color.parseColor("#b0000000"));
						
						bigCardRewardView.setTextColor(Color.WHITE);
						//shadow here
						bigCardRewardView.setShadowLayer(2, 0, 2, Color.parseColor("#b0000000"));
						
						siteNameBigCardTxt.setTextColor(Color.WHITE);
						//shadow here
						siteNameBigCardTxt.setShadowLayer(2, 0, 2, Color.parseColor("#b0000000"));
						
						bigCardShowThisView.setTextColor(Color.WHITE);
						//shadow here
						bigCardShowThisView.setShadowLayer(2, 0, 2, Color.parseColor("#b0000000"));
						
					}

					final TextView statusExp = (TextView) findViewById(R.id.userStatusExpireTxt);

					statusExp
							.setText(appState.statusTokenInfo.getExpireDateStr(getBaseContext()));
					
					// Releases the portrait lock set in onCreate so the device orientation decides
					// again.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
									
				} else {
					userNameView.setText("No Status Card found");
					flipper.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					bigCardBG.setImageBitmap(UtilFunctions.scaleBitmap(R.drawable.silver_big, getBaseContext()));
					bigCardStatusIm.setVisibility(View.INVISIBLE);
					
					bigCardRewardView.setText("Status Card Coming Soon");
							
					bigCardShowThisView.setVisibility(View.GONE);
					
				}
				
				//Show the review stars
				LinearLayout reviewStarsLayout = (LinearLayout) findViewById(R.id.reviewStarsSmallLayout);
				TextView reviewNumTxt = (TextView) findViewById(R.id.numReviewsTxt);
				
				// Star views with an index below the review value are filled. Example with five
				// star views and a value of 3: indices 0 to 2 are full, 3 and 4 empty.
				if (mBrInfo.getReviewCnt() > 0) {				
					for (int i = 0; i < reviewStarsLayout.getChildCount(); i++) {
			            if (i < mBrInfo.getReviewVal())
			            	((ImageView) reviewStarsLayout.getChildAt(i)).
			            			setImageDrawable(mReviewStarFull);
			            else
			            	((ImageView) reviewStarsLayout.getChildAt(i)).
			        				setImageDrawable(mReviewStarEmpty);
			        }
					
					reviewNumTxt.setText(mBrInfo.getReviewCntStr());
					
				}else{
					// No reviews: stars and count are hidden and a tinted placeholder layout is
					// shown.
					reviewStarsLayout.setVisibility(View.GONE);
					reviewNumTxt.setVisibility(View.GONE);
					
					TextView noReviewsTxt = (TextView) findViewById(R.id.noReviewsTxt);
					noReviewsTxt.setCompoundDrawablesWithIntrinsicBounds(null, 
							UtilFunctions.getColorFilledImage(
							R.drawable.instore_review_placeholder_clip, 
							mBrInfo.getColor1(), getBaseContext()), null, null);
					
					findViewById(R.id.noReviewsLayout).setVisibility(View.VISIBLE);					
				}
				
				// The photo placeholder shown here is hidden again by GetPhotoPreviewThread as
				// soon as one thumbnail loads.
				if (!mBrInfo.isHasPictures()){
					mPicPreviewLayout.setVisibility(View.GONE);
					TextView noPhotosTxt = (TextView) findViewById(R.id.noPhotosTxt);
					noPhotosTxt.setCompoundDrawablesWithIntrinsicBounds(null, 
							UtilFunctions.getColorFilledImage(
							R.drawable.instore_gallery_placeholder_clip, 
							mBrInfo.getColor1(), getBaseContext()), null, null);
					
					findViewById(R.id.noPhotosLayout).setVisibility(View.VISIBLE);
				}
						
				// Any exception in this block, such as a view of an unexpected class, falls back
				// to a fixed icon on the small icon view.
				try{
					
					InstoreLogoView iconView = (InstoreLogoView) findViewById(R.id.instoreIcon);
					InstoreLogoView iconBigCardView = (InstoreLogoView) findViewById(R.id.instoreBigCardIcon);
					// 3 dp to pixels: density 2.0 gives 6, and a fraction such as 4.5 at density
					// 1.5 is cut to 4 by the cast.
					iconBigCardView.setBorderWidth((int) (3 * getResources().getDisplayMetrics().density));
					
					RoundedImageView userPicBigCardView = (RoundedImageView) 
            				findViewById(R.id.instoreBigCardUserPic);                
					userPicBigCardView.setBorderWidth((int) (3 * getResources().getDisplayMetrics().density));
			                
					
					// For a QR punch card the small icon becomes a scan button and the status
					// flipper's rotation stops; otherwise it shows the branch logo. The big-card
					// icon shows the logo in both cases.
					if (!appState.instorePunchCardList.isEmpty() && 
			                getBranchInfo().getPunchMethod().equals("qr")) {
						mStatusFlipper.stopRotateAnimation();
						iconView.setImageDrawable(
								UtilFunctions.getColorFilledImage(
										R.drawable.punch_your_card_clip,
										mBrInfo.getColor1(), getBaseContext()));
						
						UtilFunctions.buttonEffect(iconView, new View.OnClickListener() {
	            	
	            			public void onClick(View v) {
	            				launchQRScan();
	            			}
						});
		            		
					} else
						getBranchInfo().setSmallLogoToView(iconView);
					
					
					getBranchInfo().setSmallLogoToView(iconBigCardView);
					
				}catch (Exception e){
					UtilFunctions.logIfDebug("instore", "could not load category icon!");
					ImageView iconView = (ImageView) findViewById(R.id.instoreIcon);
					iconView.setImageResource(R.drawable.big_icon_10);
					e.printStackTrace();
				}
				
			}
		}
	};
	
	/**
	 * Leaves a breadcrumb, then opens the map with the current BranchInfo and the firstTime and
	 * fromInstore flags.
	 */
	private void openMap(){
		CrittercismHelper.leaveBreadcrumb("instore_showMap");
		Intent mapIntent = new Intent(getBaseContext(), ShowMapActivity.class);
		mapIntent.putExtra("com.torvonor.littlecaesars.mapBranchInfo", mBrInfo);
		mapIntent.putExtra("firstTime", false);
		mapIntent.putExtra("fromInstore", true);
		startActivity(mapIntent);
	}
	
	
	/**
	 * Extends the superclass on-site display with the Here label and a white frame animation. Its
	 * 13 frames run from instore_share_visit_v_01 to instore_share_visit_v_013, since a 0 is
	 * always prefixed (i = 10 gives _010), at 43 ms each, about 560 ms. They are appended only
	 * when the drawable has none yet, so repeated calls from onResume do not grow it.
	 */
	@Override
	protected void showOnSite(){
		super.showOnSite();
		((TextView) findViewById(R.id.userDetailsdistTxt)).setText("Here");
		
		ImageView vIm = (ImageView) findViewById(R.id.checkInVImage);
		
		if (vIm != null){
			vIm.setBackgroundResource(R.anim.check_in_v);
			
			AnimationDrawable dr = (AnimationDrawable) vIm.getBackground();
		
						
			if (dr.getNumberOfFrames() == 0)
				for (int i = 1; i <= 13; i++) {
	        		try {
	        			
	        			String frameName = "instore_share_visit_v_0" + String.valueOf(i); 
	        			int resID = R.drawable.class.getField(frameName).getInt(null);
	        			Drawable curFrame = UtilFunctions.getColorFilledImage(
	        					resID, 
	        					Color.WHITE, getBaseContext());
	        			
	        			dr.addFrame(curFrame, 43);
	        			
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		} 
	        		
	        	}
					
			dr.start();
		}
	}
	
	/**
	 * Turns the shared close card into a check-in prompt: the loading text is hidden, bottom
	 * padding removed and the single bottom button swapped for a decline and accept pair in the
	 * branch color. Decline hides the splash; accept stops and hides the loading spinner and
	 * starts a manual check-in for this branch.
	 */
	private void showCheckInCard(){
		
		findViewById(R.id.loadingTxt).setVisibility(View.INVISIBLE);
		View closeCardView = findViewById(R.id.closeCard);
		closeCardView.findViewById(R.id.cardBottomLayout).setPadding(0, 0, 0, 0);
		
		TextView titleTxt = (TextView) closeCardView.findViewById(R.id.cardCloseTxt);
		titleTxt.setVisibility(View.VISIBLE);
		titleTxt.setTextColor(getBranchInfo().getColor1());
		
		((TextView) closeCardView.findViewById(R.id.cardRewardTxt))
			.setText("Would you like to check-in?");
		
		closeCardView.findViewById(R.id.bottomBtn).setVisibility(View.GONE);
		closeCardView.findViewById(R.id.checkinBtnLayout).setVisibility(View.VISIBLE);
		
		FontableTextView disBtn = (FontableTextView) closeCardView.findViewById(R.id.checkinDisBtn);
		FontableTextView okBtn = (FontableTextView) closeCardView.findViewById(R.id.checkinOKBtn);
		
		disBtn.setTextColor(getBranchInfo().getColor1());
		disBtn.setBGColor(getBranchInfo().getColor1(), false, false);
		
		okBtn.setTextColor(getBranchInfo().getColor1());
		okBtn.setBGColor(getBranchInfo().getColor1(), false, false);
		
		disBtn.setOnClickListener(false, false, false, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSplash();				
			}
		});
		
		okBtn.setOnClickListener(false, false, true, false, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.splashLoadingIm).clearAnimation();
				findViewById(R.id.splashLoadingIm).setVisibility(View.GONE);
				
				CheckInActivity.startManualCheckin(getBaseContext(), getBranchInfo());
				
			}
		});
		
		
		// The card is made visible only after all of its parts are set.
		closeCardView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Slides the splash top up by 45 dp and scales the welcome logo to fit above the card, both
	 * over 300 ms with fillAfter so the end state stays. When the scale ends it opens the redeem
	 * dialog for a fresh token, else the check-in card. It reads measured view sizes, so it needs
	 * a finished layout, which the splash delay before initSiteContent gives.
	 */
	private void displaySplashCard() {
        float density = getResources().getDisplayMetrics().density;
        
		final float yDelta =  45.0f * density;
        TranslateAnimation transAnim = new TranslateAnimation(0.0f, 0.0f,
                0.0f,  -yDelta);

        transAnim.setFillAfter(true);
        transAnim.setDuration(300);
        
        int dispWidth = getResources().getDisplayMetrics().widthPixels;
        // Card height is 84 percent of the screen width times 1.122034.
        float cardHeight = dispWidth * 0.84f * 1.122034f;
        final ImageView largeLogoView = (ImageView) findViewById(
                R.id.welcomeImage);       
        
        View splashView = findViewById(R.id.splashLayout);
        
        int splashHeight = splashView.getHeight() - splashView.getPaddingBottom();
        
        // Example at density 2 and width 720: yDelta 90 and card about 678.6; with a splash height
        // of 1100 and the logo's top at 100, logoSize = 1100 - 678.6 - 100 + 90 = 411.4, and a 300
        // px logo scales by about 1.37.
        float logoSize = splashHeight - cardHeight - largeLogoView.getTop() + yDelta; 
        float scaleFraction = logoSize / largeLogoView.getHeight(); 
        
        UtilFunctions.logIfDebug("instore", 
        		"splashHeight = " + splashHeight 
        		+ " cardSize = " + cardHeight 
        		+ " largeLogoView.getTop() = " + largeLogoView.getTop());
        
        UtilFunctions.logIfDebug("instore", 
        		"logoSize = " + logoSize 
        		+ " scaleFraction = " + scaleFraction);
        
        // Pivot at the logo's horizontal center and top edge, so its top stays fixed while it
        // scales.
        ScaleAnimation scaleAnim = new ScaleAnimation(
                1, scaleFraction, 1, scaleFraction, largeLogoView.getWidth() / 2, 0);
        scaleAnim.setFillAfter(true);
        scaleAnim.setDuration(300);
        
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            	
            	if (appState.hasFreshToken())
            		showRedeemDialog(appState.getFreshToken());
	            else
	            	showCheckInCard();
            	
            }
        });
        
        
        // Both animations start together, so the logo resizes while the top slides.
        findViewById(R.id.splashTopLayout).startAnimation(transAnim);
        largeLogoView.startAnimation(scaleAnim);
    }
	
	/**
	 * The layout is set GONE only when the fade-out ends, so the fade stays visible; the shown
	 * flag clears at once.
	 */
	private void hideRateUs(){
		
		Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
		final View rateUsLayout = findViewById(R.id.rateUsLayout);
		
		fadeAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				rateUsLayout.setVisibility(View.GONE);
								
			}
		});
		
		rateUsLayout.startAnimation(fadeAnim);
		
		mRateUsIsShown = false;
	}

    @Override
    public BranchInfo getBranchInfo() {
        return mBrInfo;
    }

    /**
     * Back first closes the landscape card, then the redeem dialog, and only then leaves through
     * finishAndGoHome.
     */
    @Override
	public void onBackPressed(){
		if(mHorizontalCard != null && mHorizontalCard.getVisibility() == View.VISIBLE)
			toggleOrientation();
		else if (mRedeemDialogShown)
			hideRedeemDialog();
		else
			finishAndGoHome();
	}
    
	/**
	 * Marks the screen paused before the superclass runs and stops the check-in cog animation.
	 */
	@Override
	protected void onPause() {
		mIsPaused = true;
		CheckInActivity.stopCogAnimation();
		super.onPause();
	}

	/**
	 * On each resume the on-site display is replayed, the profile picture refreshed and the punch
	 * cards redrawn; mIsPaused clears only at the end.
	 */
	@Override
	protected void onResume() {
		UtilFunctions.logIfDebug("instore", "onResume! ");
		
		super.onResume();

		if (mBrInfo.isOnSite())
			showOnSite();

		ImageView userPic = (ImageView) 
                findViewById(R.id.addPictureBtn);
        // With a picture, a round copy goes to both the small and big-card views. Without one the
        // small view opens the camera screen, here without branch extras.
        if (appState.profilePicture != null) {
        	
        	UtilFunctions.logIfDebug("instore", 
        			"Profile pic size: " + appState.profilePicture.getHeight());
        	
            Bitmap profilePic = GalleryActivity.getRoundBitmap(
                    appState.profilePicture);
            
            ImageView userBigCardPic = (ImageView) 
    				findViewById(R.id.instoreBigCardUserPic);
            
            userPic.setImageBitmap(profilePic);
            userBigCardPic.setImageBitmap(profilePic);
            
        } else{
        	UtilFunctions.logIfDebug("instore", "Profile pic is null ");
        	
        	userPic.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                       
                       Intent addPicIntent = new Intent(getBaseContext(), CameraPreview.class);
                       startActivity(addPicIntent);
                }
           });
        }
        
        // Null until initSiteContent has built the pager.
        if (mRewardsPagerAdapter != null){
        	mRewardsPagerAdapter.refreshPunchCardDisplay();
        }
        
        
        mIsPaused = false;
	}
	
	@Override
	protected void onDestroy(){
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		
		if (mStatusFlipper != null)
			mStatusFlipper.stopRotateAnimation();
		
		// The punch card list lives in app state, so it is emptied here to keep this branch's
		// cards from carrying over.
		if (appState.instorePunchCardList != null)
			appState.instorePunchCardList.clear();
		
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait until initSiteContent decides whether the status card may rotate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		appState = (TorvoNorApplicationClass) getApplication();
		
		// Each upload-complete broadcast reloads the photo previews through mReceiver.
		registerReceiver(mReceiver, new IntentFilter(
                "com.torvonor.littlecaesars.picUploadComplete"));
		
		setFinishOnTakeIn(true);
		
		disableSpottedPopup();
		
		// From home the BranchInfo arrives as a string holding raw Parcel bytes. ISO-8859-1 maps
		// each char from 0 to 255 to one byte, so getBytes gives the bytes back one for one;
		// unmarshall copies them in, setDataPosition(0) rewinds before BranchInfo reads, and
		// recycle returns the Parcel to the pool.
		if (getIntent().getBooleanExtra("fromHome", false)) {
			String brStr = getIntent().getStringExtra("com.torvonor.littlecaesars.branchInfoBytes");
			UtilFunctions.logIfDebug("instore",
					"length of str: " + brStr.length());

			try {
				byte[] brBytes = brStr.getBytes("ISO-8859-1");
				UtilFunctions.logIfDebug("instore", 
						"intent has extra: " 
				+ getIntent().hasExtra("com.torvonor.littlecaesars.branchInfoBytes"));
				
				UtilFunctions.logIfDebug("instore", "length in bytes: " + brBytes.length);
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(brBytes, 0, brBytes.length);
				parcel.setDataPosition(0);

				mBrInfo = new BranchInfo(parcel);
				
				parcel.recycle();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			mBrInfo = appState.instoreBranchInfo;
		}

		
		// Saved state, written in onSaveInstanceState, overrides both sources above.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("branchInfo")) {
			UtilFunctions.logIfDebug("instore", "savedInstanceState is not null ");
			
			mBrInfo = savedInstanceState.getParcelable("branchInfo");
		}

		
		
		CrittercismHelper.leaveBreadcrumb("InstoreMenuActivity onCreate"
				+ " brid = " + mBrInfo.getBranchID());
		
		// The layout is set only after mBrInfo is known, since the steps below read it.
		InstoreMain.this.setContentView(R.layout.instore_menu);
		
		if (mBrInfo.isNative())
			findViewById(R.id.nativeSplashIm).setVisibility(View.VISIBLE);
		
		setTopBarTitle(mBrInfo.getBranchName());
		
		if (getIntent().getBooleanExtra("startChat", false))
			startChatActivity();

		// If the splash views are missing, the screen finishes and the rest of onCreate is
		// skipped.
		try {
			((TextView) findViewById(R.id.siteNameSplash)).setText(mBrInfo.getBranchName());
			findViewById(R.id.splashLoadingIm).startAnimation(UtilFunctions.getLoadingAnimation());
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		InstoreSplashView splashView = (InstoreSplashView) findViewById(R.id.splashLayout);
		
		mImageLoader = appState.getImageLoader();
		
		String yelpURL = appState.yelpURLs.get(mBrInfo.getBranchID());
		
		mYelpView = (ImageView) findViewById(R.id.yelpView);
		
		
        // A cover URL from app state is loaded into mYelpView; the splash background uses it only
        // when it is already cached, otherwise just the branch color. With no URL the placeholder
        // view gets the branch color.
        if (yelpURL != null && !yelpURL.equals("")){
        	mImageLoader.DisplayImage(yelpURL, mYelpView, null, false, true);
        	if(mImageLoader.hasBitmapInCache(yelpURL))
        		splashView.setBGColor(mBrInfo.getColor1(), yelpURL);
        	else
        		splashView.setBGColor(mBrInfo.getColor1());
        }
        else{
        	InstoreYelpView yelpPlaceHolder = (InstoreYelpView) findViewById(R.id.yelpPlaceHolderView);
    		yelpPlaceHolder.setBGColor(mBrInfo.getColor1());
    		splashView.setBGColor(mBrInfo.getColor1());
        }
        
        // Top card height fills the screen minus 25 dp status bar, 42 dp bottom menu and 45 dp top
        // menu. Example at density 2 with heightPixels 1280: 1280 - 84 - 50 - 90 = 1056.
        int statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
        int bottomMenuHeight = (int) (42 * getResources().getDisplayMetrics().density);
        int topMenuHeight = (int) (45 * getResources().getDisplayMetrics().density);
        
        ViewGroup.LayoutParams topLp = findViewById(R.id.instoreTopCardLayout).getLayoutParams();
        
        topLp.height = getResources().getDisplayMetrics().heightPixels - 
        		bottomMenuHeight - statusBarHeight - topMenuHeight;
       
        UtilFunctions.logIfDebug("instore", "heightPixels = " + getResources().getDisplayMetrics().heightPixels
         		+ " statusBarHeight: " + statusBarHeight 
         		+ " bottomMenuHeight: " + bottomMenuHeight);
        
        ImageView addReviewIm = (ImageView) findViewById(R.id.addReviewIm);
        addReviewIm.setImageDrawable(
        		 UtilFunctions.getColorFilledImage(
        				 R.drawable.instore_plus_icon_clip, mBrInfo.getColor1(), getBaseContext()));
        
        UtilFunctions.buttonEffect(addReviewIm, 
        		new View.OnClickListener() {
        	
            public void onClick(View v) {
               showAddReview();
            }
        });
        
        // This listener passes the branch id and name to the camera screen.
        View.OnClickListener addPicListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CrittercismHelper.leaveBreadcrumb("Instore add picture");
                Intent addPicIntent = new Intent(getBaseContext(), CameraPreview.class);
                addPicIntent.putExtra("BranchID", mBrInfo.getBranchID());
                addPicIntent.putExtra("BranchName", mBrInfo.getBranchName());
                startActivity(addPicIntent);
            }
        };
        
        ImageView addPhotoIm = (ImageView) findViewById(R.id.addPhotoIm);
        addPhotoIm.setImageDrawable(UtilFunctions.getColorFilledImage(
				 R.drawable.instore_plus_icon_clip, mBrInfo.getColor1(), getBaseContext()));
        
        UtilFunctions.buttonEffect(addPhotoIm, addPicListener);
        
        UtilFunctions.buttonEffect(findViewById(R.id.galleryTxt), new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), GalleryActivity.class).putExtra(EXTRA_FIRST_TIME, false));
            }
        });
              
        findViewById(R.id.separatorView).setBackgroundColor(mBrInfo.getColor1());
        
        mPicPreviewLayout = (LinearLayout) findViewById(R.id.picPreviewLayout);
        
        // Owner's first visit: the preference is stored so this happens once, the see-your-app
        // splash shows, the timer flag is set at once, and neither the splash timer nor the photo
        // preview is started. initSiteContent is then posted by the logo or site-info thread.
        if (mPreferences.getBoolean("isOwner", false) && !mPreferences.getBoolean("seenSeeYourApp", false)){
        	mPreferences.edit().putBoolean("seenSeeYourApp", true).commit();
        	splashView.showSeeYourApp(mBrInfo.getBranchName());
        	mMinTimePassed = true;
        	mFromSignIn = true;
        	disableSpottedPopup();
        }else{
			mHandler.postDelayed(initIfReady, MIN_SPLASH_TIME);
			new GetPhotoPreviewThread().start();
        }
		
		// getLargeLogo does file and network work, so it runs on its own thread.
		new Thread(){
			public void run() {
				getLargeLogo();
			};
		}.start();
					
		if (getIntent().getBooleanExtra("Located", false)){
		}
			
		// Started last; its thread later starts the small-logo fetch.
		getSiteInfo();
	}

	/**
	 * Runs when the activity handles a configuration change itself. While the redeem dialog shows
	 * nothing changes; otherwise landscape shows the horizontal card and records
	 * hasSeenHorizontal, and portrait hides it. The card is found and given a toggle listener on
	 * first use.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		UtilFunctions.logIfDebug("instore", "InstoreMain onConfigurationChanged! newConfig.orientation = " + newConfig.orientation);
		
		if (mRedeemDialogShown){
			
		}else{
			if (mHorizontalCard == null){
				mHorizontalCard = (HorizontalCardLayout) findViewById(R.id.horizontalCard);
				mHorizontalCard.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						toggleOrientation();
					}
				});
			}
			
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				mHorizontalCard.setVisibility(View.VISIBLE);
					
				mPreferences.edit().putBoolean("hasSeenHorizontal", true).commit();
				
			}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				mHorizontalCard.setVisibility(View.GONE);
			
		}
		
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * After the superclass refresh, mFBTokenInfo shows its shared state when fbShared is true and
	 * the token info exists.
	 */
	@Override
    protected void onRefreshTokens(boolean fbShared){
    	super.onRefreshTokens(fbShared);
    	if (fbShared && mFBTokenInfo != null)
			mFBTokenInfo.showFBShared();
    }
	
	/**
	 * Stores BranchInfo under branchInfo, which onCreate prefers when restoring.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		UtilFunctions.logIfDebug("instore", "onSaveInstanceState! ");

		if (mBrInfo != null)
			outState.putParcelable("branchInfo", mBrInfo);

		super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
    } 
	
	/**
	 * Loads photo data for the branch from brand/photos. It is started from onCreate, the upload
	 * receiver and renderBranchColor, so several runs may overlap. Each run replaces the five
	 * lists, downloads thumbnails for the preview slots on this thread and binds them on the UI
	 * thread.
	 */
	private class GetPhotoPreviewThread extends Thread{
		public void run() { 
			// No branch id: nothing is requested.
			if (mBrInfo.getBranchID() == null || mBrInfo.getBranchID().equals(""))
				return;
			
			Map <String, String>param = new HashMap<String, String>();
			param.put("Session", appState.Session);
			param.put("brid", mBrInfo.getBranchID());
			
			JSONObject currentResult = JSONHelper.callFunction(
	        		"brand/photos", param);
			
			
			final LinearLayout previewLayout = (LinearLayout) findViewById(
	                R.id.picPreviewLayout);
			
			
			try {
	           
	            if(currentResult.get("ERR").equals("0")) {	// "0" means the request succeeded
	              
	                JSONArray pics = currentResult.getJSONArray("photos");
	                
	                SimpleDateFormat dateFormatIn = new SimpleDateFormat(
	                        "yyyy-MM-dd HH:mm:ss");
	                SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMM dd, yyyy");
	                
	                mImagePaths = new ArrayList<String>();
	                mImageDates = new ArrayList<String>();
	                mImageDescs = new ArrayList<String>();
	                mUserNames = new ArrayList<String>();
	                mProfilePics = new ArrayList<String>();
	                
	                for (int i = 0; i < pics.length(); i++) {
	                    JSONObject picInfo = pics.getJSONObject(i);
	                    String picPath = picInfo.optString("image");
	                    String profilePath = picInfo.optString("profile_picture").replace("torvonor_photos_qa", "torvonor_photos");
	                    UtilFunctions.logIfDebug("gallery", 
                                "profile pic path: " + profilePath);
	                    
	                    // An unparseable posted_on throws and ends the whole loop through the
	                    // outer catch, leaving mImageDataReady unchanged.
	                    Date postedDate = dateFormatIn.parse(
	                            picInfo.optString("posted_on"));
	                    String dateStr = dateFormatOut.format(postedDate);
	                    String picDesc = picInfo.optString("caption");
	                    String nameStr = picInfo.optString("user_name");
	                    mImagePaths.add(picPath);
	                    mImageDates.add(dateStr);
	                    mImageDescs.add(picDesc);
	                    mProfilePics.add(profilePath);
	                    mUserNames.add(nameStr);
	                    
	                    // Thumbnails only for the first slots: with 3 preview slots and 10 photos,
	                    // all 10 go into the lists but only indices 0 to 2 are downloaded.
	                    if (previewLayout.getChildCount() > i) {
	                        String picURL = picInfo.optString("thumb");
	                        
	                        UtilFunctions.logIfDebug("gallery", 
	                                "downloading picture number " + i 
	                                + " pic URL: " + picURL);
	                        
	                        final Bitmap picBitMap = UtilFunctions.
	                        		loadImageFromURL(picURL, 1, 0);
	                       
	                        
	                        ViewGroup picContainer = (ViewGroup) 
	                                previewLayout.getChildAt(i);
	                        
	                        final ImageView picView = (ImageView) 
	                                picContainer.getChildAt(0);

                			// Final copy of the index for the click handler, which opens the
                			// viewer at this photo.
                			final int picIdx = i;
	                        // A failed download leaves that slot as it was.
	                        if (picBitMap != null) {
	                        	InstoreMain.this.runOnUiThread(new Runnable() {
	                        		
		                        	@Override
		                        	public void run() {
		                        		// The first thumbnail to arrive shows the preview row and
		                        		// hides the no-photos placeholder.
		                        		mPicPreviewLayout.setVisibility(View.VISIBLE);
		                        		findViewById(R.id.noPhotosLayout).setVisibility(View.GONE);
	                        			picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                        			picView.setImageBitmap(GalleryActivity.getRoundBitmap(picBitMap));
	                        			
		                        		UtilFunctions.buttonEffect(
		                        				picView, new View.OnClickListener() {
		                        			@Override
		                        			public void onClick(View v) {
		                        				if (mImageDataReady) {
		                        					CrittercismHelper
		                        							.leaveBreadcrumb("Instore show big picture");
		                        					Intent showPicIntent = new Intent(
		                        							getBaseContext(),
		                        							ShowPictureActivity.class);

		                        					showPicIntent.putExtra("branchInfo",
		                        							getBranchInfo());
		                        					showPicIntent.putStringArrayListExtra(
		                        							"ImagePaths", mImagePaths);
		                        					showPicIntent.putStringArrayListExtra(
		                        							"ImageDates", mImageDates);
		                        					showPicIntent.putStringArrayListExtra(
		                        							"ImageDescs", mImageDescs);
		                        					showPicIntent.putStringArrayListExtra(
		                        							"UserNames", mUserNames);
		                        					showPicIntent.putStringArrayListExtra(
		                        							"ProfilePics", mProfilePics);
		                        					showPicIntent.putExtra("ImageIdx", picIdx);
		                        					showPicIntent
		                        							.putExtra(
		                        									"com.torvonor.littlecaesars.InStoreTopBarActivity.firstTime",
		                        									false);
		                                   
		                        					startActivity(showPicIntent);

		                        				}
		                        			}
												
		                        		});
	                        		}
			                    });	                        		
							}
	                        
	                    }
	                }	          
	                
	                // Set only after every photo has been parsed; an exception before this keeps
	                // taps disabled unless an earlier run set it.
	                mImageDataReady = true;
	                
	            }
	            
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Registered in onCreate for the upload-complete action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			
			new GetPhotoPreviewThread().start();
		
		}
		
	};
	
	/**
	 * Reapplies branch colors and the title once native content arrives, reloads photo previews,
	 * shows the cover picture in mYelpView and rebinds the add-review and add-photo buttons as
	 * onCreate does.
	 */
	@Override
	protected void renderBranchColor(){
		super.renderBranchColor();
		
		new GetPhotoPreviewThread().start();
		
		mImageLoader.DisplayImage(mBrInfo.getCoverPicUrl(), mYelpView, null, false, true);
		
		setTopBarTitle(mBrInfo.getBranchName());
		
		
		ImageView addReviewIm = (ImageView) findViewById(R.id.addReviewIm);
        addReviewIm.setImageDrawable(
        		 UtilFunctions.getColorFilledImage(
        				 R.drawable.instore_plus_icon_clip, mBrInfo.getColor1(), getBaseContext()));
        
        UtilFunctions.buttonEffect(addReviewIm, 
        		new View.OnClickListener() {
        	
            public void onClick(View v) {
               showAddReview();
            }
        });
        
        View.OnClickListener addPicListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CrittercismHelper.leaveBreadcrumb("Instore add picture");
                Intent addPicIntent = new Intent(getBaseContext(), CameraPreview.class);
                addPicIntent.putExtra("BranchID", mBrInfo.getBranchID());
                addPicIntent.putExtra("BranchName", mBrInfo.getBranchName());
                startActivity(addPicIntent);
            }
        };
        
        ImageView addPhotoIm = (ImageView) findViewById(R.id.addPhotoIm);
        addPhotoIm.setImageDrawable(UtilFunctions.getColorFilledImage(
				 R.drawable.instore_plus_icon_clip, mBrInfo.getColor1(), getBaseContext()));
        
        UtilFunctions.buttonEffect(addPhotoIm, addPicListener);
        
        InstoreYelpView yelpPlaceHolder = (InstoreYelpView) findViewById(R.id.yelpPlaceHolderView);
		yelpPlaceHolder.setBGColor(mBrInfo.getColor1());
		
        findViewById(R.id.separatorView).setBackgroundColor(mBrInfo.getColor1());
	}

}
