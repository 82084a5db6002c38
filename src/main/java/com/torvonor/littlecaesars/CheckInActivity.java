/*
 * Runs a branch check-in flow mostly through static state shared by static methods and two
 * runnables on one Handler. startCogAnim looks up views under a root view and fades in the
 * check-in layout. animStep then cycles cog drawables every 40 ms for 5 seconds. After that, if
 * the location read at start was within 300 of the branch, cntDownStep runs at once and either
 * shows the pending layout or broadcasts a manual check-in carrying a camera intent; otherwise
 * showFarAway cross-fades to the too-far layout. doInstantCheckIn makes the same choice with a 150
 * threshold and no animation. The activity instance itself only registers a receiver for pending
 * completion and reacts to the camera result.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CheckInActivity extends InStoreTopBarActivity {

	/**
	 * Used by the animated check-in path; a distance equal to the threshold still counts as close.
	 */
	public static final int CLOSE_SITE_DISTANCE = 300;
	/**
	 * Tighter threshold used by doInstantCheckIn.
	 */
	public static final int CLOSE_SITE_DISTANCE_INSTANT = 150;

	public final static String MESSAGE_TXT_CLOSE = "You seem to be very close. Let's try to locate you so we can validate your visit.";
	public final static String MESSAGE_TXT_TAKE_PIC = "There seems to be a problem. Enjoy your visit. Validate your visit with a picture.";
	public final static String MESSAGE_TXT_FAR = "You seem to be far from this location. Unfortunately, this visit will not be validated.";
	public final static String COUNT_DOWN_TXT = "Trying to pinpoint your location";
	/**
	 * Set into the locating text view when startCogAnim begins.
	 */
	public final static String COGS_TXT = "Determining your location";

	/**
	 * One Handler for both runnables, so stopCogAnimation can remove both pending posts from it.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Forwarded as the isAndroidActive extra of the camera intent built in cntDownStep.
	 */
	private static boolean mIsAndroidActive = false;
	/**
	 * Set by startCogAnim and not reset by clearVariables, so it stays usable inside showPending's
	 * animation callbacks.
	 */
	private static View mPendingLayout;

	// count down control vars:
	private static int mCntDownCtr = 8;
	/**
	 * These view fields are filled by startCogAnim and nulled by clearVariables once an outcome
	 * has been shown.
	 */
	private static TextView mCntView, mLocatingTxt;
	private static ImageView mCntBGView;
	private static RelativeLayout mCntLayout;
	/**
	 * mIsClose is computed once when startCogAnim runs, not when the cog animation ends.
	 */
	private static boolean mIsClose, mInPunchcard;
	private static String mBrid;
	private static View mTooFarLayout, mChkInLayout;
	private static Context mContext;
	private static BranchInfo mBrInfo;
	private static SpottedActivity mInstoreAct;

	// cog animation control vars:
	private static final long ANIMATION_STEP_TIME= 40;
	/**
	 * Measured from the end of the fade-in; 5000 / 40 gives about 125 frames, so the 9 cogs cycle
	 * roughly 14 times.
	 */
	private static final long ANIMATION_DURATION= 5000;
	/**
	 * Sets both how many drawables named init_animation_cog_1_clip to init_animation_cog_9_clip
	 * are loaded and the modulus of the frame index.
	 */
	private static final int NUM_COGS = 9;
	private static int mCogCtr = 0;
	/**
	 * Set when the check-in fade-in ends; animStep compares the clock against it.
	 */
	private static long mStartAnimTime;
	private static ArrayList<Drawable> cogImages;
	private static ImageView mCogView;

	/**
	 * Matched in onActivityResult; only this code with RESULT_OK triggers the loading dialog.
	 */
	public static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_BT_DISCOVER = 123;

	/**
	 * Registered in onCreate for the pendingComplete action and unregistered in onDestroy; any
	 * matching broadcast calls goToMenu(true).
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			goToMenu(true);
		}
	};

	/**
	 * Resets only the context, the view fields and the cog list; mBrInfo, mBrid, mPendingLayout
	 * and the flags keep their values.
	 */
	private static void clearVariables() {
		mContext = null;
		mCogView	= null;
		mCntView	= null;
		mCntBGView	= null;
		mLocatingTxt= null;
		mCntLayout	= null;
		mTooFarLayout=null;
		mChkInLayout= null;
		// cogImages exists only after startCogAnim has run, hence the null check.
		if (cogImages != null)
			cogImages.clear();
	}

	/**
	 * Reads the latest location from the application's location listener and compares the branch
	 * distance inclusively: a distance of 200 passes the regular 300 check but fails the instant
	 * 150 check.
	 */
	private static boolean isCloseToSite(BranchInfo brInfo, Context ctxt, boolean forInstantCheckin) {
		TorvoNorApplicationClass app = (TorvoNorApplicationClass) ctxt.getApplicationContext();
		int closeDist;
		if (forInstantCheckin) closeDist = CLOSE_SITE_DISTANCE_INSTANT;
		else closeDist = CLOSE_SITE_DISTANCE;
		return (brInfo.distanceFrom(app.locListener.getLocation()) <= closeDist);
	}

	/**
	 * Count down step, run once a second. When the count down is over, shows the pending layout
	 * if the branch has a pending visit, and otherwise sends a manual check in signal.
	 */
	private static Runnable cntDownStep = new Runnable() {
		@Override
		public void run() {
			// A negative counter ends the countdown. With the counter at 2, runs show 2, then 1,
			// then 0, and the next run sees -1 and finishes.
			if (mCntDownCtr < 0) {
				// A null context means clearVariables already ran, so only the cleanup below is
				// repeated.
				if (mContext != null) {
					if (mBrInfo.isHasPending()) {
						showPending();
					}else {
						// pass an explicit intent to open the camera:
						Intent picIntent = new Intent(mContext, CameraPreview.class);
						picIntent.putExtra("BranchID", mBrid);
						picIntent.putExtra("BranchName", mBrInfo.getBranchName());
						picIntent.putExtra("isPending", true);
						picIntent.putExtra("isAndroidActive", mIsAndroidActive);
						// send a manual check in signal:
						Intent checkInIntent = new Intent("com.torvonor.littlecaesars.doManualCheckIn");
						checkInIntent.putExtra("picIntent", picIntent);
						mContext.sendBroadcast(checkInIntent);
					}

				}
				// Runs right after showPending returns; showPending's callbacks only use
				// mPendingLayout, which this does not clear.
				clearVariables();
			}else {
				// Post-decrement shows the current value first, then lowers it for the next run a
				// second later.
				mCntView.setText(""+mCntDownCtr--);
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the same broadcast as cntDownStep's final branch, but from the given branch data with
	 * isAndroidActive false, and reads or changes no static state.
	 */
	public static void startManualCheckin(Context con, BranchInfo brInfo) {
		// pass an explicit intent to open the camera:
		Intent picIntent = new Intent(con, CameraPreview.class);
		picIntent.putExtra("BranchID", brInfo.getBranchID());
		picIntent.putExtra("BranchName", brInfo.getBranchName());
		picIntent.putExtra("isPending", true);
		picIntent.putExtra("isAndroidActive", false);
		// send a manual check in signal:
		Intent checkInIntent = new Intent("com.torvonor.littlecaesars.doManualCheckIn");
		checkInIntent.putExtra("picIntent", picIntent);
		con.sendBroadcast(checkInIntent);
	}

	/**
	 * Requires mTooFarLayout, mChkInLayout, mContext and mBrInfo to be set. Fades the check-in
	 * layout out, then fades the too-far layout in, then clears the variables. setFillAfter keeps
	 * the faded-out layout transparent even though its visibility is left unchanged.
	 */
	private static void showFarAway() {
		final ImageView farIm = (ImageView) mTooFarLayout.findViewById(R.id.tooFarIm);
		final TextView farTxt = (TextView) mTooFarLayout.findViewById(R.id.tooFarTxt);
		farIm.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_token_icon_faraway_clip, mBrInfo.getColor1(), mContext));
		farTxt.setTextColor(mBrInfo.getColor1());
		final Animation farFadeIn  = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		farFadeIn.setFillAfter(true);
		final Animation chkkInFadeOut  = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		chkkInFadeOut.setFillAfter(true);
		farFadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible when the fade-in starts, so the layout appears from the first
				// frame.
				mTooFarLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared only after the whole fade-out and fade-in chain has finished.
				clearVariables();
			}
		});
		chkkInFadeOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mTooFarLayout.startAnimation(farFadeIn);
			}
		});
		mChkInLayout.startAnimation(chkkInFadeOut);
	}

	/**
	 * Same cross-fade as showFarAway, but targets the pending layout tinted with the branch color.
	 */
	private static void showPending() {
		final ImageView pendingIm = (ImageView) mPendingLayout.findViewById(R.id.pendingIm);
		pendingIm.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.pending_clock_clip, mBrInfo.getColor1(), mContext));
		final Animation pendingFadeIn  = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		pendingFadeIn.setFillAfter(true);
		final Animation chkkInFadeOut  = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		chkkInFadeOut.setFillAfter(true);
		pendingFadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mPendingLayout.setVisibility(View.VISIBLE);

				// Returning true consumes every touch, so views underneath the pending layout
				// receive none while it is shown.
				mPendingLayout.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				clearVariables();
			}
		});
		chkkInFadeOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mPendingLayout.startAnimation(pendingFadeIn);
			}
		});
		mChkInLayout.startAnimation(chkkInFadeOut);
	}

	/**
	 * Needs no prior startCogAnim call. When close, it broadcasts doManualCheckIn without a camera
	 * intent extra. When far, it fades out tokenDetailsLayout instead of checkInLayout.
	 */
	public static void doInstantCheckIn(BranchInfo brInfo, View rootView) {
		mContext			= rootView.getContext();
		mBrInfo 			= brInfo;
		mTooFarLayout = rootView.findViewById(R.id.tooFarLayout);
		mChkInLayout  = rootView.findViewById(R.id.tokenDetailsLayout);

		if (isCloseToSite(mBrInfo, mContext, true)) {
			Intent checkInIntent = new Intent("com.torvonor.littlecaesars.doManualCheckIn");
			mContext.sendBroadcast(checkInIntent);
		}else {
			showFarAway();
		}
	}

	/**
	 * This function starts the cog animation as part of the check in procedure.
	 */
	public static void startCogAnim(BranchInfo brInfo, boolean inPunchcard, boolean isAndroidActive, View rootView, SpottedActivity instoreAct) {
		mInstoreAct = instoreAct;
		mInPunchcard= inPunchcard;
		mIsAndroidActive = isAndroidActive;
		// The countdown restarts from 8 on every call.
		mCntDownCtr = 8;
		mContext			= rootView.getContext();
		mBrInfo 			= brInfo;
		mCogView = (ImageView) rootView.findViewById(R.id.cogImage);
		mCntBGView  = (ImageView) rootView.findViewById(R.id.verifyCounterBG);
		mCntBGView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_verify_counter_clip, brInfo.getColor1(), mContext));
		mCntView = (TextView) rootView. findViewById(R.id.cntDownTxt);
		mCntLayout = (RelativeLayout) rootView.findViewById(R.id.cntDownLayout);
		mCntLayout.setVisibility(View.GONE);
		mLocatingTxt = (TextView) rootView.findViewById(R.id.locatingTxt);
		mLocatingTxt.setText(COGS_TXT);
		mLocatingTxt.setVisibility(View.VISIBLE);
		
		mCogView.setVisibility(View.VISIBLE); // verify that the cogview is visible.
		
		mBrid 		= brInfo.getBranchID();
		
		// The list is rebuilt on each call with the branch's primary color applied.
		cogImages = new ArrayList<Drawable>(NUM_COGS);

		// load the cog drawables by resource name:
		String cogIDStr;
		for (int i = 1; i <= NUM_COGS; i++) {
			cogIDStr = "init_animation_cog_" + String.valueOf(i)+"_clip";
			try {
				// Resolves the drawable ID by field name through reflection; a name with no
				// matching field throws, and that cog is logged and skipped.
				Field id_Field = R.drawable.class.getField(cogIDStr);
				int curCogID = id_Field.getInt(null);
				Drawable cogIm = UtilFunctions.getColorFilledImage(curCogID, brInfo.getColor1(), mContext);
				cogImages.add(cogIm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mCogCtr = 0;
		// get(0) expects at least the first cog drawable to have loaded.
		mCogView.setImageDrawable(cogImages.get(0));
		// Closeness uses the 300 threshold and the location available now, before the 5-second
		// animation.
		mIsClose = isCloseToSite(mBrInfo, mContext, false);
		UtilFunctions.logIfDebug("instore", "doing checkin mIsClose = "+mIsClose);
		mTooFarLayout = rootView.findViewById(R.id.tooFarLayout);
		mPendingLayout = rootView.findViewById(R.id.stillPendingLayout);
		// If the too-far or pending layout is already showing, no fade-in starts and nothing is
		// posted to the handler.
		if (mTooFarLayout.getVisibility() != View.VISIBLE && mPendingLayout.getVisibility() != View.VISIBLE) {
			mChkInLayout  = rootView.findViewById(R.id.checkInLayout);
			Animation chkkInFadeIn  = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			chkkInFadeIn.setFillAfter(true);
			chkkInFadeIn.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mChkInLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Timing starts only once the fade-in ends, so the 5 seconds exclude the fade.
					mStartAnimTime = System.currentTimeMillis();
					mHandler.post(animStep);
				}
			});
			mChkInLayout.startAnimation(chkkInFadeIn);
		}
	}

	/**
	 * This will be a runnable executed every ANIMATION_STEP_TIME ms.
	 */
	private static Runnable animStep = new Runnable() {
		@Override
		public void run() {
			UtilFunctions.logIfDebug("instore", "checkin animStep! mCogCtr = "+mCogCtr);
			mCogView.setImageDrawable(cogImages.get(mCogCtr));
			// Wraps the frame index, so after index 8 the next frame is 0.
			mCogCtr = (mCogCtr + 1) % NUM_COGS;

			long curTime = System.currentTimeMillis();
			if (curTime - mStartAnimTime < ANIMATION_DURATION) {
				mHandler.postDelayed(this, ANIMATION_STEP_TIME);
			}else {
				//check if the user is actually close to the site:
				if (mIsClose) {
					// skip the countdown and finish the check in right away:
					mCntDownCtr = -1;
					mHandler.post(cntDownStep);
				} else {
					showFarAway();
				}
			}
		}
	};

	/**
	 * This function will stop the cog animation and countdown timer.
	 */
	public static void stopCogAnimation() {
		// Removes pending posts only; static state is left as it is.
		mHandler.removeCallbacks(animStep);
		mHandler.removeCallbacks(cntDownStep);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UtilFunctions.logIfDebug("checkIn", "onActivityResult! req: "+requestCode+" res: "+resultCode);
		// Other request codes and results are ignored.
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
			setResult(resultCode);
			// 30*1000L is a long of 30000, giving the loading dialog a 30-second timeout.
			showLoadingDialog("Sending picture...", 30*1000L);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		UtilFunctions.logIfDebug("checkIn", "onPause! ");
		super.onPause();
	}
	@Override
	protected void onLocated() {
		super.onLocated();
		// Once located, removing both runnables means neither the far-away nor the check-in
		// outcome is triggered from the animation.
		stopCogAnimation();
	}
	@Override
	protected void onResume() {
		UtilFunctions.logIfDebug("checkIn", "onResume! ");
		super.onResume();
	}


	@Override
	protected void onStart() {
		UtilFunctions.logIfDebug("checkIn", "onStart! ");
		super.onStart();
	}
	@Override
	protected void onStop() {
		UtilFunctions.logIfDebug("checkIn", "onStop! ");
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of savedInstanceState, so saved state is not handed to the
		// superclass.
		super.onCreate(null);
		UtilFunctions.logIfDebug("checkIn", "onCreate! ");
		setTopBarTitle("Location Setup");
		setFinishOnDismiss(true);
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.pendingComplete"));

	}
}
