/*
 * Base screen for the in-store section: it wraps each screen's layout in a shared template with a
 * top bar, a bottom tab menu, a splash, an action button and overlay panels for check-in, on-site,
 * review and redeem. onCreate copies the branch and site info from the application object, and
 * setContentView depends on them, so they must be set before the layout is built. Named broadcasts
 * carry user actions: the receiver registered in onResume and removed in onPause turns them into
 * check-ins, invites, refreshes and redeem dialogs. Server calls run off the UI thread, store the
 * returned token list in the application object and come back to the UI thread through
 * onRefreshTokens. Redeeming a token rotates the screen so that onConfigurationChanged can show a
 * landscape card, and rotating back closes it.
 */
package com.torvonor.littlecaesars;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class InStoreTopBarActivity extends SpottedActivity implements ChatDBSource.ChatMessageListener {
	
	/**
	 * Tab identifiers. They are also the keys of mMenuImageViews and the loop indexes in
	 * initBottomMenu. No constant uses 2, which is why that loop skips it; ACTIVITY_CHAT has no
	 * bottom tab.
	 */
	protected static final int ACTIVITY_HOME = 0;
	protected static final int ACTIVITY_PUNCHCARD = 1;
	protected static final int ACTIVITY_REWARDS = 3;
	protected static final int ACTIVITY_SETTINGS = 4;
	protected static final int ACTIVITY_CHAT = 5;
	
	/**
	 * Boolean extra read in setContentView. It is missing on a first launch, and the default of
	 * true keeps the splash. startInstoreActivity always sets it to false, so screens opened from
	 * the tabs start without a splash.
	 */
	public static final String EXTRA_FIRST_TIME = "com.torvonor.littlecaesars.InStoreTopBarActivity.firstTime";
	
	protected static final String EXTRA_TOKEN_ID = "com.torvonor.littlecaesars.InStoreTopBarActivity.tokenID";
	
	/**
	 * Holds the branch info marshalled from a Parcel and stored as an ISO-8859-1 string (see
	 * createShortcut), so the shortcut intent carries it without a Parcelable.
	 */
	protected static final String EXTRA_BR_INFO_BYTES = "com.torvonor.littlecaesars.branchInfoBytes";

	protected static final String EXTRA_ACTIVITY_TYPE = "com.torvonor.littlecaesars.InStoreTopBarActivity.activityType";
	
	/**
	 * Request codes checked in onActivityResult. Only the camera and SMS codes get any handling
	 * there.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_INVITE_FRIENDS = 2;
	private static final int REQUEST_CODE_SEND_SMS = 123;


	/**
	 * Landscape redeem card. It is looked up once in onConfigurationChanged, which also wires its
	 * done button to rotate back.
	 */
	private View mHorizontalRedeemCard;
	
	protected TorvoNorApplicationClass appState;
	
	protected SharedPreferences mPreferences;
	protected ChatDBSource mDBSource;
	
	protected JSONObject mSiteInfo;
	protected Bitmap mSmallLogo;
	
	private View mRootView;
	
	/**
	 * Reset to false in onPause when the activity is finishing. Nothing else in this class reads
	 * or sets it.
	 */
	protected boolean mDontRecycle = false;
	
	/**
	 * Callbacks for a Facebook check-in started by doFBCheckin. Both paths close the loading
	 * dialog. On success, refreshTokens is called with the share flag so the server counts the
	 * share, the branch gets marked as already shared, and then the onFBCheckinComplete hook runs.
	 */
	private FacebookHelper.CheckinListener mFBCheckinListener = new FacebookHelper.CheckinListener() {
		@Override
		public void onError(String errMsg) {
			stopLoadingDialog();
		}
		
		@Override
		public void onComplete(String postID) {
			stopLoadingDialog();
			refreshTokens(true, false);
			onFBCheckinComplete();
		}
	};
	
	/**
	 * Empty hook called after a Facebook check-in completes; this class does nothing more at that
	 * point.
	 */
	protected void onFBCheckinComplete() {
	}
	
	private InstoreActionButton mActionBtn;
	
	/**
	 * Bottom tab image views keyed by the ACTIVITY_* values. It is built lazily in initBottomMenu
	 * and reused on every resume.
	 */
	private SparseArray<ImageView> mMenuImageViews;
	
	private void startPickerActivity(Uri data,int requestCode) {
		Intent intent = new Intent();
		intent.setData(data);
		intent.setClass(getBaseContext(), PickerActivity.class);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Shows the loading dialog first; mFBCheckinListener closes it when the post succeeds or
	 * fails. The branch name, Facebook ID and social URL all come from the current branch info.
	 */
	private void doFBCheckin() {
		CrittercismHelper.leaveBreadcrumb("doing facebook check in");
		showLoadingDialog("Posting to Facebook...", 15*1000);
		
		FacebookHelper.checkin(getBranchInfo().getBranchName(),
				getBranchInfo().getFbID(), getBranchInfo().getSocialURL("fb"), mFBCheckinListener, InStoreTopBarActivity.this);
	}
	
	/**
	 * Registered in onCreate and removed in onDestroy, so the finish broadcast closes every live
	 * in-store screen, including paused ones, with a slide transition.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
			overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		}
	};
	
	/**
	 * Reports the result of a photo check-in started from doManualCheckIn. It is registered only
	 * when a picture intent was sent. Both outcomes close the "Sending picture..." dialog shown in
	 * onActivityResult.
	 */
	private BroadcastReceiver mPendingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopLoadingDialog();
			
			if(intent.getAction().equals("com.torvonor.littlecaesars.pendingComplete")) {
				// On success the check-in overlay fades, the splash closes, the branch is marked
				// on site and showOnSiteMessage runs, which refreshes tokens itself.
				UtilFunctions.fadeViewOut(findViewById(R.id.punchCardCheckInLayout));
				
				hideSplash();
				getBranchInfo().setOnSite(true);
				showOnSiteMessage();
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.pendingError")) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(InStoreTopBarActivity.this);				
				builder.setTitle("Your photo didn't upload");
				builder.setMessage("We weren't able to upload your photo. Please try again later!")
				    .setPositiveButton("OK", dialogClickListener).show();
			}
		}
	};
	
	/**
	 * Set once the pending receiver is registered, so onDestroy unregisters it only if it was ever
	 * added.
	 */
	private boolean mPendingRegistered = false;
	
	// The in-store actions are the app's own: other apps' broadcasts don't reach these receivers
	// (not exported from API 33; before it, only senders holding the app's signature permission).
	private void registerOwnReceiver(BroadcastReceiver receiver, String action) {
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter(action), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}
	
	/**
	 * Handles the in-store action broadcasts registered in onResume. Because it is removed in
	 * onPause, broadcasts sent while this screen is in the background do not reach it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("com.torvonor.littlecaesars.doScanQR")) {
				launchQRScan();
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.doManualCheckIn")) {
				CrittercismHelper.leaveBreadcrumb("doing manual check in");
				
				// With no picture intent, the check-in goes straight to the server: refreshTokens
				// with only doCheckin set. Its UI callback closes the 20-second dialog and shows
				// the on-site message. With a picture intent, the camera result is reported later
				// through mPendingReceiver.
				Intent picIntent = (Intent)intent.getParcelableExtra("picIntent");
				if(picIntent == null) {
					refreshTokens(false, false, false, true);
					showLoadingDialog("checking in", 20 * 1000);
				}
				else {
					// The two pending actions must be registered before the camera opens, because
					// the upload result can arrive while this activity is still paused behind the
					// camera.
					registerOwnReceiver(mPendingReceiver, "com.torvonor.littlecaesars.pendingComplete");
					registerOwnReceiver(mPendingReceiver, "com.torvonor.littlecaesars.pendingError");
					mPendingRegistered = true;
					
					startActivityForResult(picIntent, REQUEST_CODE_CAMERA);
				}
				
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.doFBCheckIn")) {
				doFBCheckin();
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.doFBInvite")) {
				CrittercismHelper.leaveBreadcrumb("doing facebook invite friends");
				
				// When the invite dialog completes, a plain refresh picks up any tokens the invite
				// earned. The refresh is skipped if another one is already running.
				FacebookHelper.inviteFriends(InStoreTopBarActivity.this, getBranchInfo().getBranchName(), getBranchInfo().getBranchID(), getBranchInfo().getFbID(), new FacebookHelper.BaseDialogListener() {
					@Override
					public void onComplete(Bundle values) {
						refreshTokens(false, false);
					}
				});
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.doRefreshTokens")) {
				CrittercismHelper.leaveBreadcrumb("refreshing tokens");
				refreshTokens(false, false);
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.showRedeemDialog")) {
				// a copy: worker threads refill the list (setInstoreTokenList)
				for(TokenInfo tok : new ArrayList<TokenInfo>(appState.instoreTokenList))
					if(tok.getTokenCode().equals(intent.getStringExtra(TokenInfo.EXTRA_TOKEN_CODE)))
						showRedeemDialog(tok);
			}
			else if(intent.getAction().equals("com.torvonor.littlecaesars.doLuckyAnimation")) {
				// Updates the badge from the current count before redeemFreshToken runs on the
				// application object.
				onRefreshTokens(false);
				appState.redeemFreshToken();
			}
		}
	};
	
	protected boolean mShortcutCreated;
	
	protected Drawable mReviewStarFull;
	
	protected Drawable mReviewStarEmpty;
	
	protected BranchInfo mBrInfo;
	
	private ViewFlipper mSettingsFlipper;
	
	private boolean mIsRefreshing = false;
	
	private boolean mSettingsMenuShown = false;
	
	private boolean mIsRedeeming = false;
	
	/**
	 * Star count picked in the review panel, from 1 to 5. It stays 0 until the user touches the
	 * stars, and the OK button reads 0 as "nothing chosen".
	 */
	private int mCurReviewRate;
	
	private boolean mReviewIsShown;
	
	/**
	 * Current step of doReviewStarsAnim. It is a field so the posted runnable can advance it
	 * between steps, and each new run resets it.
	 */
	private int mReviewAnimIdx = 0;
	
	/**
	 * Which tab this instance shows. It is read from the intent in onCreate, with ACTIVITY_HOME as
	 * the default.
	 */
	private int mActType;
	
	/**
	 * Cleared by disableBottomMenu. While it is false, onResume skips the chat badge, the bottom
	 * menu and the action button setup.
	 */
	private boolean mMenuEnabled = true;
	
	protected boolean mRedeemDialogShown;
	
	private boolean mFirstVisit;
	
	// returns true when the on-site message should not be shown
	private boolean handleFBAutoCheckin() {
		UtilFunctions.logIfDebug("instore", "handleFBAutoCheckin");
		
		// The key is per business, so each business gets its own walk-in flag. On a first visit
		// the key is written as false, which makes the check below return false and show the
		// on-site message.
		String fbFieldName = "fbWalkin" + mBrInfo.getBusinessID();
		mFirstVisit = !mPreferences.contains(fbFieldName);
		if(mFirstVisit) {
			UtilFunctions.logIfDebug("instore", "handleFBAutoCheckin first visit");
			mPreferences.edit().putBoolean(fbFieldName, false).commit();
		}
		
		if(!mBrInfo.isAlreadyShared()) {
			UtilFunctions.logIfDebug("instore", "handleFBAutoCheckin not already shared");
			// Once the branch is shared, the method returns true without reading the flag. If it
			// is not shared, a true flag starts an automatic check-in through the doFBCheckIn
			// broadcast, which mReceiver only receives while this screen is resumed.
			if(!mPreferences.getBoolean(fbFieldName, false)) {
				return false;
			}
			UtilFunctions.logIfDebug("instore", "handleFBAutoCheckin doing FB ccheck in");
			sendBroadcast(new Intent("com.torvonor.littlecaesars.doFBCheckIn"));
		}
		
		return true;
	}
	
	protected void showOnSiteMessage() {
		// Runs on every call, including the one at the end of a check-in refresh. That one is a
		// plain refresh (no doCheckin), so it cannot call showOnSiteMessage again.
		refreshTokens(false, false);
		
		if(!handleFBAutoCheckin()) {
			ImageView chkMark = (ImageView)findViewById(R.id.checkMarkImage);
			chkMark.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_share_visit_v_013, getBranchInfo().getColor1(), getBaseContext()));
			
			FontableTextView disTxt = (FontableTextView)findViewById(R.id.onSiteDisBtn);
			disTxt.setBGColor(mBrInfo.getColor1(), false, false);
			disTxt.setOnClickListener(false, false, false, true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideOnSiteMessage();
				}
			});
			
			FontableTextView shareTxt = (FontableTextView)findViewById(R.id.onSiteShareBtn);
			shareTxt.setBGColor(mBrInfo.getColor1(), false, false);
			shareTxt.setOnClickListener(false, false, true, false, new OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBCheckin();
					hideOnSiteMessage();
				}
			});
			
			// While the branch is on site, the action button changes from "Check in" to "Share
			// visit", matching the choice onResume makes from isOnSite.
			mActionBtn.setCheckInListener("Share visit", new OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBCheckin();
				}
			});
			
			UtilFunctions.fadeViewIn(findViewById(R.id.onSiteLayout));
		}
	}
	
	/**
	 * Closing the message hands control to the showOnSite hook, which is empty in this class.
	 */
	protected void hideOnSiteMessage() {
		UtilFunctions.fadeViewOut(findViewById(R.id.onSiteLayout));
		showOnSite();
	}
	
	protected void hideSplash() {
		hideSplash(true);
	}
	
	protected void showOnSite() {
	}
	
	/**
	 * Three cases. If the splash is already hidden, it only logs. In see-app mode the splash
	 * starts its own count and stays up. Otherwise it fades out over 500 ms, or at once when
	 * doFade is false, and afterwards the redeem views and the splash are set to GONE.
	 */
	protected void hideSplash(boolean doFade) {
		UtilFunctions.logIfDebug("InStoreTopBarActivity", "hideSplash!!! type = " + mActType);
		
		final InstoreSplashView splashView = (InstoreSplashView)findViewById(R.id.splashLayout);
		if(splashView.getVisibility() != View.VISIBLE) {
			UtilFunctions.logIfDebug("InStoreTopBarActivity", "hideSplash!!! splashView.getVisibility() = " + splashView.getVisibility());
		}
		else if(splashView.isSeeAppMode()) {
			splashView.startCnt();
		}
		else {
			final LinearLayout redeemLayout = (LinearLayout)findViewById(R.id.redeemLayout);
			final View closeCardView = findViewById(R.id.closeCard);
			
			findViewById(R.id.splashLoadingIm).clearAnimation();
			
			AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
			fadeAnim.setDuration(doFade ? 500 : 0);
			// fillAfter keeps the splash transparent after the animation until onAnimationEnd sets
			// it GONE, so it does not flash back at full opacity.
			fadeAnim.setFillAfter(true);
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(redeemLayout != null) {
						redeemLayout.setVisibility(View.GONE);
					}
					if(closeCardView != null) {
						closeCardView.setVisibility(View.GONE);
					}
					splashView.setVisibility(View.GONE);
					UtilFunctions.logIfDebug("InStoreTopBarActivity", "hideSplash!!! onAnimationEnd ");
				}
			});
			
			splashView.startAnimation(fadeAnim);
		}
	}
	
	@Override
	public BranchInfo getBranchInfo() {
		return mBrInfo;
	}
	
	@Override
	protected void goToMenu(boolean checkedIn) {
		// On low-memory devices it starts InstoreMain with CLEAR_TOP and the branch info. On every
		// device this screen then finishes.
		if(UtilFunctions.isLowMemDevice()) {
			Intent intent = new Intent(getBaseContext(), InstoreMain.class);
			intent.putExtra("branchInfo", mBrInfo);
			intent.putExtra("fromInstore", true);
			intent.putExtra("Located", checkedIn);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		finish();
		
		// Settings and chat were opened with a vertical slide-in in startInstoreActivity, so they
		// leave with the matching slide-out.
		if(mActType == ACTIVITY_SETTINGS || mActType == ACTIVITY_CHAT) {
			overridePendingTransition(R.anim.no_anim, R.anim.vertical_slide_out);
		}
	}
	
	@Override
	protected void goToMenu() {
		goToMenu(false);
	}
	
	/**
	 * Called on the UI thread after each successful refresh or redeem. Here it only updates the
	 * badge of immediate tokens.
	 */
	protected void onRefreshTokens(boolean fbShared) {
		setImmAlertVisibility();
	}
	
	/**
	 * Plain refresh with neither share nor roll. It is dropped while another refresh is running.
	 */
	protected void refreshTokens(boolean fbShare, boolean rollDice) {
		refreshTokens(fbShare, rollDice, false, false);
	}
	
	// One refresh at a time, in the order asked. A plain refresh asked while one runs is skipped; one
	// that carries a share, a roll or a check-in request waits for it instead, so that the server still
	// gets it and its answer is shown after the running one's.
	private static final ExecutorService REFRESH_WORKER = Executors.newSingleThreadExecutor();
	
	private void refreshTokens(final boolean fbShare, final boolean rollDice, final boolean doRedeem, final boolean doCheckin) {
		// Example: while a plain refresh runs, another plain call is skipped, but a call with
		// doCheckin set is queued behind it on REFRESH_WORKER and still reaches the server.
		if(!mIsRefreshing || fbShare || rollDice || doCheckin) {
			mIsRefreshing = true;
			
			REFRESH_WORKER.execute(new Runnable() {
				@Override
				public void run() {
					Map<String, String> param = new HashMap<String, String>();
					TorvoNorApplicationClass appState = ((TorvoNorApplicationClass)getApplicationContext());
					param.put("Session", appState.Session);
					param.put("brid", getBranchInfo().getBranchID());
					if(fbShare) {
						param.put("share", "1");
					}
					if(rollDice) {
						param.put("roll", "1");
					}
					if(doCheckin) {
						param.put("checkin_request", "1");
					}
					
					JSONObject result = JSONHelper.callFunction("insideapp/refresh", param);
					// Cleared as soon as the call returns, before the answer is read, so a failed
					// parse does not block later plain refreshes.
					mIsRefreshing = false;
					try {
						// Only ERR equal to "0" updates state. Any other code leaves the token
						// list untouched and shows nothing. Exceptions, such as a missing key, are
						// printed and dropped.
						if(result.getString("ERR").equals("0")) {
							if(fbShare) {
								// Sets the flag on the application's branch object, which is the
								// object onCreate copied into mBrInfo, so handleFBAutoCheckin will
								// see it as shared.
								appState.instoreBranchInfo.setAlreadyShared(true);
							}
							appState.setInstoreTokenList(result.getJSONArray("tokens"));
							
							// setInstoreTokenList runs on the worker thread. Only the UI work is
							// posted to the main thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// A check-in answer closes the loading dialog and shows the
									// on-site message instead of calling onRefreshTokens. doRedeem
									// is only honoured on the non-check-in path.
									if(doCheckin) {
										stopLoadingDialog();
										showOnSiteMessage();
									}
									else {
										onRefreshTokens(fbShare);
										
										if(doRedeem) {
											appState.redeemFreshToken();
										}
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	public void startChatActivity() {
		startInstoreActivity(ACTIVITY_CHAT);
	}
	
	/**
	 * Opens the screen for the given tab. Chat goes to the owner screen when ChatDBSource says the
	 * user owns this branch. Any value not listed falls back to InstoreMain.
	 */
	protected void startInstoreActivity(int actType) {
		Intent actIntent = new Intent();
		
		switch(actType) {
			case ACTIVITY_REWARDS:
				actIntent.setClass(getBaseContext(), InstoreRewardListActivity.class);
				CrittercismHelper.leaveBreadcrumb("Instore Menu item REWARDS_LIST ");
				break;
			case ACTIVITY_SETTINGS:
				actIntent.setClass(getBaseContext(), InstoreProfileActivity.class);
				CrittercismHelper.leaveBreadcrumb("Instore Menu item PROFILE ");
				break;
			case ACTIVITY_CHAT:
				if(ChatDBSource.getInstance(getBaseContext()).isOwner(getBranchInfo().getBranchID()))
					actIntent.setClass(getBaseContext(), ChatOwnerActivity.class);
				else
					actIntent.setClass(getBaseContext(), ChatActivity.class);
				CrittercismHelper.leaveBreadcrumb("Instore Menu item CHAT ");
				break;
			case ACTIVITY_PUNCHCARD:
				actIntent.setClass(getBaseContext(), PunchCardListActivity.class);
				CrittercismHelper.leaveBreadcrumb("Instore Menu item PUNCH_CARD ");
				break;
			default:
				actIntent.setClass(getBaseContext(), InstoreMain.class);
				break;
		}
		
		actIntent.putExtra(EXTRA_FIRST_TIME, false);
		actIntent.putExtra(EXTRA_ACTIVITY_TYPE, actType);
		
		// SINGLE_TOP with REORDER_TO_FRONT brings back an existing instance of the target screen
		// instead of stacking a new one. Settings and chat slide up; the tab screens switch with
		// no animation.
		if(actType == ACTIVITY_SETTINGS || actType == ACTIVITY_CHAT) {
			actIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(actIntent);
			
			overridePendingTransition(R.anim.vertical_slide_in, R.anim.no_anim);
		}
		else {
			actIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(actIntent);
		}
	}
	
	/**
	 * Returns the highlighted clip for a tab, which is coloured with the branch colour. Values not
	 * listed, such as ACTIVITY_CHAT, fall back to the home menu clip.
	 */
	private static int getClipID(int actType) {
		int clipID;
		
		switch(actType) {
		case InStoreTopBarActivity.ACTIVITY_HOME:
			clipID = R.drawable.instore_tabbar_home_selected;
			break;
		case InStoreTopBarActivity.ACTIVITY_PUNCHCARD:
			clipID = R.drawable.instore_tabbar_punchcard_selected;
			break;
		case InStoreTopBarActivity.ACTIVITY_REWARDS:
			clipID = R.drawable.instore_tabbar_rewards_selected;
			break;
		case InStoreTopBarActivity.ACTIVITY_SETTINGS:
			clipID = R.drawable.instore_tabbar_settings_selected;
			break;
		default:
			clipID = R.drawable.instore_menu_home_clip;
			break;
		}
		
		return clipID;
	}
	
	/**
	 * Returns the plain icon for a tab that is not selected; it pairs with getClipID for the
	 * selected look.
	 */
	private static int getResID(int actType) {
		int resID;
		
		switch(actType) {
			case InStoreTopBarActivity.ACTIVITY_HOME:
				resID = R.drawable.instore_tabbar_home;
				break;
			case InStoreTopBarActivity.ACTIVITY_PUNCHCARD:
				resID = R.drawable.instore_tabbar_punchcard;
				break;
			case InStoreTopBarActivity.ACTIVITY_REWARDS:
				resID = R.drawable.instore_tabbar_rewards;
				break;
			case InStoreTopBarActivity.ACTIVITY_SETTINGS:
				resID = R.drawable.instore_tabbar_settings;
				break;
			default:
				resID = R.drawable.instore_menu_home;
				break;
		}
		
		return resID;
	}
	
	/**
	 * Flips between the settings icon (child 0) and the close X (child 1, set in initBottomMenu)
	 * and fades the settings menu in or out. The slide directions reverse between opening and
	 * closing.
	 */
	private void toggleSettingsMenu() {
		if(mSettingsMenuShown) {
			UtilFunctions.fadeViewOut(findViewById(R.id.settingsMenuLayout));
			
			mSettingsFlipper.setInAnimation(getBaseContext(), R.anim.vertical_slide_in_top);
			mSettingsFlipper.setOutAnimation(getBaseContext(), R.anim.vertical_slide_out);
			mSettingsFlipper.showPrevious();
			mSettingsFlipper.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			UtilFunctions.fadeViewIn(findViewById(R.id.settingsMenuLayout));
			
			mSettingsFlipper.setInAnimation(getBaseContext(), R.anim.vertical_slide_in);
			mSettingsFlipper.setOutAnimation(getBaseContext(), R.anim.vertical_slide_out_top);
			mSettingsFlipper.showNext();
			mSettingsFlipper.setBackgroundColor(Color.WHITE);
			
			TextView settingsTxt = (TextView)findViewById(R.id.settingsTxt);
			// The menu item listeners are attached each time the menu opens, not once, so they
			// always point at this activity.
			UtilFunctions.buttonEffect(settingsTxt, new OnClickListener() {
				@Override
				public void onClick(View v) {
					startInstoreActivity(ACTIVITY_SETTINGS);
				}
			});
			
			TextView shareTxt = (TextView)findViewById(R.id.shareMenuTxt);
			UtilFunctions.buttonEffect(shareTxt, new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareBusiness();
				}
			});
			
			TextView shortcutTxt = (TextView)findViewById(R.id.createShortcutTxt);
			UtilFunctions.buttonEffect(shortcutTxt, new OnClickListener() {
				@Override
				public void onClick(View v) {
					createShortcut();
				}
			});
		}
		
		// The flag flips after the views change. onBackPressed reads it to decide whether back
		// closes the menu.
		mSettingsMenuShown = !mSettingsMenuShown;
	}
	
	/**
	 * mShortcutCreated is set before the broadcast and only lives in this instance, so the
	 * "already have a shortcut" toast covers repeat taps on the same screen.
	 */
	private void createShortcut() {
		CrittercismHelper.leaveBreadcrumb("Instore create shortcut");
		
		if(mShortcutCreated) {
			Toast.makeText(getBaseContext(), "You already have a shortcut for this place", Toast.LENGTH_LONG).show();
		}
		else
		{
			mShortcutCreated = true;

			Intent shortcutIntent = new Intent();
			shortcutIntent.setClass(getBaseContext(), InstoreMain.class);
			
			Parcel parcel = Parcel.obtain();
			mBrInfo.writeToParcel(parcel, 0);
			// ISO-8859-1 maps each byte 0–255 to one char and back, so the marshalled bytes
			// survive inside a String extra. The reader must use the same charset and unmarshall
			// them into a Parcel.
			byte[] brInfoBytes = parcel.marshall();
			UtilFunctions.logIfDebug("instore", "length in bytes: " + brInfoBytes.length);
			
			try {
				shortcutIntent.putExtra(EXTRA_BR_INFO_BYTES,
						new String(brInfoBytes, "ISO-8859-1"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}			
			shortcutIntent.putExtra("fromHome", true);
	
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mBrInfo.getBranchName());
			try
			{
				if(mSmallLogo == null)
				{
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getCategoryIcon());
				}
				else
				{
					// The icon is 48 dp square. For example, at density 2.0 that is 96 pixels.
					// With no small logo, the category icon is built instead.
					int iconSize = (int)(48*getResources().getDisplayMetrics().density);
					Bitmap logoBmp = Bitmap.createScaledBitmap(mSmallLogo, iconSize, iconSize, true);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, logoBmp);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Uses the launcher's install-shortcut broadcast. The "Shortcut was created" toast is
			// shown without any answer from the launcher.
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(addIntent);
	   		Toast.makeText(getBaseContext(), "Shortcut was created", Toast.LENGTH_LONG).show();
	   		UtilFunctions.logIfDebug("instore", "shortcut created!!!");
		}
	}
	
	/**
	 * Draws the category glyph, filled white and scaled to the same 48 dp, over the scaled
	 * background. If the glyph fails, the error is printed and only the background is returned.
	 */
	protected Bitmap getCategoryIcon() {
		int iconSize = (int)(48*getResources().getDisplayMetrics().density);
		Bitmap backBmp = BitmapFactory.decodeResource(getResources(), R.drawable.big_icon_back);
		Bitmap outBmp = Bitmap.createScaledBitmap(backBmp, iconSize, iconSize, true);
		
		Canvas canvas = new Canvas(outBmp);
		
		try
		{

			UtilFunctions.logIfDebug("instore", "icon string: big_icon_" + mBrInfo.getIcon());

			BitmapDrawable clipDr = (BitmapDrawable)UtilFunctions.getColorFilledImage(mBrInfo.getCategoryResID(), Color.WHITE, getBaseContext());
			canvas.drawBitmap(Bitmap.createScaledBitmap(clipDr.getBitmap(), iconSize, iconSize, true), 0, 0, new Paint());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return outBmp;
	}
	
	/**
	 * Picks the share text by target package, and may also change the intent it is given. The mail
	 * app branch adds a subject, and adds the reward lines only when appState.hasStatus is set.
	 * Unknown packages get the short text.
	 */
	private String getShareTxt(String pkgName, Intent intent) {
		String shareStr;
		
		if (pkgName.equals("com.facebook.katana")) {
			shareStr = "Loving the " + mBrInfo.getBranchName() + " loyalty app - I\'m getting rewards & privileges every time I visit! Enjoy "
					+ mBrInfo.getBranchName()
					+ "? Get Status: rewardly.example";
		} else if (pkgName.equals("com.android.mms")) {
			shareStr = "Loving the " + mBrInfo.getBranchName()
					+ " loyalty app - I\'m getting rewards & privileges every time I visit! Enjoy "
					+ mBrInfo.getBranchName()
					+ "? Get Status: rewardly.example";
		} else if (pkgName.equals("com.google.android.gm")) {
			String subj = "Love the " + mBrInfo.getBranchName()
					+ " loyalty app!";
			
			intent.putExtra(Intent.EXTRA_SUBJECT, subj);
			
			shareStr = "Hey, \n\n Just wanted to share the awesome "
					+ mBrInfo.getBranchName() + " loyalty app with you.\n\n";
			shareStr = shareStr + "It\'s called \ufffdStatus\ufffd and it\ufffds a\ufffdmobile\ufffdmembership card that gives you privileges & rewards every time you visit \ufffd the more you visit, the better the rewards!\n\n";
			if (appState.hasStatus) {
				shareStr = shareStr + "Join to become a silver status club member and get\ufffd"
						+ appState.statusSilverReward
						+ " every time you visit \ufffd plus get "
						+ appState.achievementSilverReward
						+ " just for joining.\n\n";
			}
			
			shareStr = shareStr + "The app\ufffdalso works at\ufffdthousands of businesses around you -\ufffdcheck it out! rewardly.example";
		} else {
			shareStr = "Loving the " + mBrInfo.getBranchName()
					+ " loyalty app. So can you - Get Status: rewardly.example";
		}
		
		return shareStr;
	}
	
	/**
	 * Builds one ACTION_SEND text intent for each activity that can take plain text, each with
	 * text made for its package. If none resolve, nothing opens.
	 */
	private void shareBusiness() {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
					shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				UtilFunctions.logIfDebug("instore", "packageName: " + packageName);
				
				Intent targetedShareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");
				
				targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getShareTxt(packageName, targetedShareIntent));
				
				// Activities whose class name contains "facebook" get an explicit component, the
				// launcher category and new-task flags, not just a package restriction.
				if (resolveInfo.activityInfo.name.contains("facebook")) {
					ComponentName name = new ComponentName(
								resolveInfo.activityInfo.applicationInfo.packageName,
								resolveInfo.activityInfo.name);
					targetedShareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					targetedShareIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					targetedShareIntent.setComponent(name);
				}
				targetedShareIntent.setPackage(packageName);
				targetedShareIntents.add(targetedShareIntent);
			}
			
			// The chooser needs one main intent, so the first targeted intent is removed from the
			// list and the rest go in as extra initial choices.
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0), "Share " + mBrInfo.getBranchName() + " via");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
			
			startActivity(chooserIntent);
		}
	}

	/**
	 * Builds an image URL by putting the star count into a fixed path. Other code in this class
	 * does not call it.
	 */
	private static String getReviewPicURL(int numStars) {
		return "http://s3.amazonaws.com/rewardly_mobile_assets/general/" + numStars + "stars.jpg";
	}
	
	private Bitmap getReviewShareBmp(int numStars) {
		Bitmap bitmap = null;
		
		// The drawable is found by name through reflection. For example, 4 stars gives
		// review_share_pic_4stars_mini. If no such field exists, the error is printed and null is
		// returned.
		String resName = "review_share_pic_" + numStars + "stars_mini";
    	try {
			int resID = R.drawable.class.getField(resName).getInt(null);
			bitmap = BitmapFactory.decodeResource(getResources(), resID);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return bitmap;
	}
	
	private void shareReview(int numStars) {
		// The review image is written to MediaStore, and the returned content URI is attached as
		// the stream of an image share.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(),
				getReviewShareBmp(numStars), "title", null);
			
		Uri screenshotUri = Uri.parse(path);
		
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I just rated "
					+ mBrInfo.getBranchName());
		emailIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Hey, \n\n Just gave "
							+ mBrInfo.getBranchName()
							+ " a "
							+ numStars
							+ " star rating via Rewardly. \n\n You should check it out! http://rewardly.example/review");
		emailIntent.setType("image/*");
		
		startActivity(Intent.createChooser(emailIntent, "Share review using"));
	}
	
	/**
	 * Hides the bottom menu, the action button and the top-bar chat, phone and share controls. The
	 * cleared mMenuEnabled flag stops onResume from setting them up again.
	 */
	protected void disableBottomMenu() {
		mMenuEnabled = false;
		
		findViewById(R.id.bottomMenuWrapperLayout).setVisibility(View.GONE);
		findViewById(R.id.actionButton).setVisibility(View.GONE);
		findViewById(R.id.topBarChatBtn).setVisibility(View.GONE);
		findViewById(R.id.chatNewAlertTxt).setVisibility(View.GONE);
		findViewById(R.id.topBarPhoneBtn).setVisibility(View.GONE);
		findViewById(R.id.topBarShareBtn).setVisibility(View.GONE);
	}

	/**
	 * Shows the check-in overlay. It becomes visible when the fade-in starts, and the cog
	 * animation begins when the fade-in ends. A touch outside the inner card stops the cog and
	 * fades the overlay out.
	 */
	protected void doCheckIn() {
		final RelativeLayout chkInLayout = (RelativeLayout)findViewById(R.id.punchCardCheckInLayout);
		View inner = chkInLayout.findViewById(R.id.tokenDetailsLayout);
		inner.setVisibility(View.GONE);
		
    	Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		fadeIn.setFillAfter(true);
		final Animation fadeOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
		fadeOut.setFillAfter(true);
		
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				chkInLayout.clearAnimation();
				chkInLayout.setOnTouchListener(null);
				chkInLayout.setVisibility(View.GONE);
			}
		});
		
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				chkInLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				CheckInActivity.startCogAnim(getBranchInfo(), false, true, chkInLayout, InStoreTopBarActivity.this);
			}
		});
		
		chkInLayout.startAnimation(fadeIn);
		
		// The inner card consumes every touch, so only touches on the dimmed area around it reach
		// the dismiss listener below.
		chkInLayout.findViewById(R.id.chkInInnerLayout).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		chkInLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CheckInActivity.stopCogAnimation();
				chkInLayout.startAnimation(fadeOut);
				
				// Returning false after starting the fade-out means later touches are not
				// consumed. The listener is removed when the fade ends.
				return false;
			}
		});
	}
	
	/**
	 * Fills the redeem card with the branch colour, name and small logo. The logo border is 3 dp,
	 * or 6 pixels at density 2.0.
	 */
	private void initRedeemBigCard() {
		TextView redeemDoneTxt = (TextView)findViewById(R.id.redeemDoneButtonTxt);
		redeemDoneTxt.setTextColor(getBranchInfo().getColor1());
		redeemDoneTxt.setCompoundDrawablesWithIntrinsicBounds(UtilFunctions.getColorFilledImage(R.drawable.instore_reward_useit_clip, getBranchInfo().getColor1(), getBaseContext()), null, null, null);
		
		TextView redeemSiteNameTxt = (TextView)findViewById(R.id.redeemCardSiteNameTxt);
		redeemSiteNameTxt.setText(getBranchInfo().getBranchName());
		findViewById(R.id.redeemCardMidLayout).setBackgroundColor(getBranchInfo().getColor1());
		
		InstoreLogoView iconBigCardView = (InstoreLogoView)findViewById(R.id.redeemCardIcon);
		iconBigCardView.setBorderWidth((int)(3 * getResources().getDisplayMetrics().density));
		getBranchInfo().setSmallLogoToView(iconBigCardView);
	}
	
	/**
	 * Sets mIsRedeeming, fills the card with the reward and the current date and time in the
	 * device's date and time formats, and sends the redeem request. It then rotates the screen, so
	 * onConfigurationChanged shows the landscape card.
	 */
	protected void redeemToken(TokenInfo tok) {
		mIsRedeeming = true;
		initRedeemBigCard();
		
		TextView redeemRewardTxt = (TextView)findViewById(R.id.redeemCardRewardTxt);
		redeemRewardTxt.setText(tok.getReward());
		TextView redeemDateTxt = (TextView)findViewById(R.id.redeemCardDateTxt);
		
		Calendar cal = Calendar.getInstance();
		
	    DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(getBaseContext());
	    DateFormat sdfTime = android.text.format.DateFormat.getTimeFormat(getBaseContext());
	    redeemDateTxt.setText("Redeemed on: " + sdfDate.format(cal.getTime()) + " at " + sdfTime.format(cal.getTime()));
	    
	    redeemTokenToServer(tok.getTokenCode());
	    
	    toggleOrientation();
	}
	
	private void redeemTokenToServer(final String tokenCode) {
		redeemTokenToServer(tokenCode, false);
	}
	
	/**
	 * Each call runs on a new thread. On ERR "0" it logs the analytics events, replaces the token
	 * list and calls onRefreshTokens on the UI thread. Any other code does nothing, and JSON
	 * errors are printed.
	 */
	private void redeemTokenToServer(final String tokenCode, final boolean sentToFriend) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				TorvoNorApplicationClass appState = ((TorvoNorApplicationClass)getApplicationContext());
				param.put("Session", appState.Session);
				param.put("brid", getBranchInfo().getBranchID());
				param.put("token_code", tokenCode);
				if(sentToFriend) {
					param.put("sent_to_friend", "1");
				}
				
				JSONObject result = JSONHelper.callFunction("insideapp/redeem", param);
				try {
					if(result.getString("ERR").equals("0")) {
						
						UtilFunctions.trackGAEvent("Club", "Redeem Token", InStoreTopBarActivity.this);
						FacebookHelper.logFBEvent("Redeem Token", InStoreTopBarActivity.this);
						appState.setInstoreTokenList(result.getJSONArray("tokens"));
						UtilFunctions.logIfDebug("instore", "finished redeeming!");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onRefreshTokens(false);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	protected void setPhoneButton() {
		ImageView phoneView = (ImageView)findViewById(R.id.topBarPhoneBtn);
		// A number that is empty, or the literal text "null", hides the button. Otherwise a tap
		// opens the dialer with the number filled in, and no call is placed.
		if(mBrInfo.getBranchPhone().equals("") || mBrInfo.getBranchPhone().equals("null")) {
			phoneView.setVisibility(View.GONE);
		}
		else {
			phoneView.setVisibility(View.VISIBLE);
			
			UtilFunctions.buttonEffect(phoneView,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"
									+ mBrInfo.getBranchPhone()));
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Builds the tab view map and finds the flipper once, then restyles the tabs on every call.
	 * The current tab needs a view registered for mActType, because its highlight is applied
	 * without a check.
	 */
	private void initBottomMenu() {
		if(mMenuImageViews == null) {
			mMenuImageViews = new SparseArray<ImageView>();
			// generating bottom menu button array
			mMenuImageViews.put(ACTIVITY_HOME, (ImageView)findViewById(R.id.bottomMenuHome));
			mMenuImageViews.put(ACTIVITY_PUNCHCARD, (ImageView)findViewById(R.id.bottomMenuPC));
			mMenuImageViews.put(ACTIVITY_REWARDS, (ImageView)findViewById(R.id.bottomMenuRewards));
			mMenuImageViews.put(ACTIVITY_SETTINGS, (ImageView)findViewById(R.id.bottomMenuSettings));
		}
		
		if(mSettingsFlipper == null) {
			mSettingsFlipper = (ViewFlipper)findViewById(R.id.bottomMenuFlipper);
		}
		
		ImageView actTypeIm = mMenuImageViews.get(mActType);
		actTypeIm.setBackgroundColor(Color.WHITE);
		actTypeIm.setImageDrawable(UtilFunctions.getColorFilledImage(getClipID(mActType), mBrInfo.getColor1(), getBaseContext()));
		
		ImageView settingsX = (ImageView)mSettingsFlipper.getChildAt(1);
		settingsX.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_tabbar_x_clip, mBrInfo.getColor1(), getBaseContext()));
		
		// The no-op animations and child 0 reset the flipper to the settings icon without a slide,
		// so a menu left open before a pause is closed on resume.
		mSettingsFlipper.setInAnimation(getBaseContext(), R.anim.no_anim);
		mSettingsFlipper.setOutAnimation(getBaseContext(), R.anim.no_anim_out);
		mSettingsFlipper.setBackgroundColor(Color.TRANSPARENT);
		mSettingsFlipper.setDisplayedChild(0);
		mSettingsFlipper.setOnTouchListener(new StartActListener(ACTIVITY_SETTINGS));
		
		// Indexes 0 to 3 cover every tab key except 2. The current tab is skipped, so it stays
		// highlighted and has no listener of its own.
		for(int i = 0; i < 4; i++) {
			if(i != mActType && i != 2) {
				// setting menu button clip
				ImageView iv = mMenuImageViews.get(i);
				iv.setImageResource(getResID(i));
				iv.setBackgroundColor(Color.TRANSPARENT);
				
				// setting button actions
				iv.setOnTouchListener(new StartActListener(i));
			}
		}
		
		setImmAlertVisibility();
	}
	
	/**
	 * Gives the rewards tab view, for example as an anchor for effects aimed at that tab. It needs
	 * initBottomMenu to have run first.
	 */
	protected View getRewardsMenuView() {
		return mMenuImageViews.get(ACTIVITY_REWARDS);
	}
	
	protected void setImmAlertVisibility() {
		TextView immAlertTxt = (TextView)findViewById(R.id.immAlertTxt);
		// The badge shows the count only when it is above zero. INVISIBLE keeps the badge's space
		// in the layout, so the bar does not shift.
		if(appState.numImmediates > 0) {
			immAlertTxt.setText(String.valueOf(appState.numImmediates));
			immAlertTxt.setVisibility(View.VISIBLE);
		}
		else {
			immAlertTxt.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void setChatAlertVisibility() {
		ImageView chatView = (ImageView)findViewById(R.id.topBarChatBtn);
		FontableTextView chatAlertTxt = (FontableTextView)findViewById(R.id.chatNewAlertTxt);
		// When chat is off, both the button and its badge are GONE. When it is on, the badge shows
		// the branch's new message count from ChatDBSource, with the branch colour on white.
		if(!getBranchInfo().isChatEnabled()) {
			chatView.setVisibility(View.GONE);
			chatAlertTxt.setVisibility(View.GONE);
		}
		else {
			chatView.setVisibility(View.VISIBLE);
			
			UtilFunctions.buttonEffect(chatView, new OnClickListener() {
				@Override
				public void onClick(View v) {
					startInstoreActivity(ACTIVITY_CHAT);
				}
			});
			
			ChatDBSource dbSource = ChatDBSource.getInstance(getBaseContext());
			int numNew = dbSource.getNumNewDisplay(getBranchInfo().getBranchID());
			if(numNew > 0) {
				chatAlertTxt.setBGColor(Color.WHITE, getBranchInfo().getColor1(), true, true, true);
				chatAlertTxt.setText(String.valueOf(numNew));
				chatAlertTxt.setVisibility(View.VISIBLE);
			}
			else {
				chatAlertTxt.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Shows the chat button with no badge or chat check. It is used while the layout is built;
	 * setChatAlertVisibility applies the real state on resume.
	 */
	protected void setChatButton() {
		ImageView chatView = (ImageView)findViewById(R.id.topBarChatBtn);
		chatView.setVisibility(View.VISIBLE);
		
		UtilFunctions.buttonEffect(chatView, new OnClickListener() {
			@Override
			public void onClick(View v) {
				startInstoreActivity(ACTIVITY_CHAT);
			}
		});
	}
	
	@Override
	protected void onLiveOffer(BranchInfo brInfo, String msgStr,
			String msgTitle) {
		UtilFunctions.logIfDebug("InStoreTopBarActivity", "onLiveOffer!!! msgTitle = " + msgTitle);
		// An offer for this same branch only refreshes tokens. Offers for other branches go to the
		// superclass handling.
		if(brInfo.getBranchID().equals(getBranchInfo().getBranchID())) {
			refreshTokens(false, false);
		}
		else {
			super.onLiveOffer(brInfo, msgStr, msgTitle);
		}
	}
	
	@Override
	protected void onResume() {
		UtilFunctions.logIfDebug("InStoreTopBarActivity", "onResume!!! type = " + mActType);
		// Seven actions share mReceiver. onPause's single unregisterReceiver removes all of them.
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.showRedeemDialog");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doScanQR");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doManualCheckIn");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doFBCheckIn");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doFBInvite");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doLuckyAnimation");
		registerOwnReceiver(mReceiver, "com.torvonor.littlecaesars.doRefreshTokens");
		
		findViewById(R.id.settingsMenuLayout).setVisibility(View.GONE);
		findViewById(R.id.settingsMenuLayout).clearAnimation();
		mSettingsMenuShown = false;
		
		// This activity gets ChatDBSource message callbacks (onNewMessage) only while resumed;
		// onPause detaches the listener.
		mDBSource.setMessageListener(this);
		
		if(mMenuEnabled) {
			setChatAlertVisibility();
			initBottomMenu();
			
			if(mBrInfo.isOnSite()) {
				mActionBtn.setCheckInListener("Share visit", new OnClickListener() {
					@Override
			        public void onClick(View v) {
						doFBCheckin();
			        }
			     });
			}
			else {
				mActionBtn.setCheckInListener("Check in", new OnClickListener() {
					@Override
			        public void onClick(View v) {
						doCheckIn();
			        }
			     });			
			}
		}
		
		super.onResume();
	}
	
	/**
	 * Both standard overloads go through the three-argument form, so every screen gets the
	 * in-store template around its content.
	 */
	@Override
	public void setContentView(int layoutResID) {
		setContentView(layoutResID, null);
	}
	
	@Override
	public void setContentView(View view) {
		setContentView(0, view);
	}
	
	public void setContentView(int layoutResID, View childView) {
		// The template is always the real content view. The caller's layout or view is placed
		// inside its container, and only when mBrInfo is set.
		super.setContentView(R.layout.instore_template);
		getWindow().setWindowAnimations(0);
		
		setFinishOnTakeIn(true);
		
		InstoreSplashView splashView = (InstoreSplashView)findViewById(R.id.splashLayout);
		mRootView = findViewById(R.id.instoreRootView);
		
		// The splash is kept only on the home tab when EXTRA_FIRST_TIME is missing or true. Any
		// other case hides it at once.
		if(!(getIntent().getBooleanExtra(EXTRA_FIRST_TIME, true) && mActType == ACTIVITY_HOME)) {
			splashView.clearAnimation();
			splashView.setVisibility(View.GONE);
		}
		
		ImageView shareView = (ImageView)findViewById(R.id.topBarShareBtn);
		UtilFunctions.buttonEffect(shareView, new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBusiness();
			}
		});
		
		if(mActType == ACTIVITY_PUNCHCARD || mActType == ACTIVITY_REWARDS) {
			ImageView yelpView = (ImageView)findViewById(R.id.blurBGImage);
			yelpView.setVisibility(View.VISIBLE);
			// 0x32 alpha is 50 of 255, about a 20% black tint over the blurred background on the
			// punch card and rewards screens.
			yelpView.setColorFilter(Color.parseColor("#32000000"));
			
			appState.getImageLoader().setBlurredTOView(yelpView);
		}
		
		if(mBrInfo != null) {
			setPhoneButton();
			setChatButton();
			
			mBrInfo.setTopBarDisplay(findViewById(R.id.topBarLayout), getBaseContext());
			
			LinearLayout container = (LinearLayout) findViewById(R.id.container);
			// A layout ID inflates into the container. The View overload passes 0 with a non-null
			// view, so the inflate branch is not used for it.
			if(childView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			    inflater.inflate(layoutResID, container);
			}
			else {
				container.addView(childView);
			}
			
			mActionBtn = (InstoreActionButton)findViewById(R.id.actionButton);
			mActionBtn.init(mBrInfo.getColor1(), findViewById(R.id.actionDarkenView), findViewById(R.id.actionsBigLoc), findViewById(R.id.actionsBigPic), findViewById(R.id.actionsBigRate));
			mActionBtn.setRateListener(new OnClickListener() {
				@Override
		        public void onClick(View v) {
					showAddReview();
		        }
		     });
			mActionBtn.setPicListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CrittercismHelper.leaveBreadcrumb("Instore add picture");
					
					Intent addPicIntent = new Intent(getBaseContext(), CameraPreview.class);
					addPicIntent.putExtra("BranchID", InStoreTopBarActivity.this.mBrInfo.getBranchID());
					addPicIntent.putExtra("BranchName", InStoreTopBarActivity.this.mBrInfo.getBranchName());
					
					startActivity(addPicIntent);
				}
			});
			
			ImageView menuBtn = (ImageView)findViewById(R.id.topBarMenuBtn);
			UtilFunctions.buttonEffect(menuBtn, new OnClickListener() {
				@Override
		        public void onClick(View v) {
					onBackPressed();
		        }
		     });
			
			// Full stars use the branch colour and empty stars a fixed grey. renderBranchColor
			// rebuilds only the full star, since the grey does not change with the branch.
			mReviewStarFull = UtilFunctions.getColorFilledImage(R.drawable.instore_review_star_full_clip, mBrInfo.getColor1(), getBaseContext());
			mReviewStarEmpty = UtilFunctions.getColorFilledImage(R.drawable.instore_review_star_empty, getResources().getColor(R.color.review_star_grey), getBaseContext());
			
			LinearLayout reviewStarsBigLayout = (LinearLayout)findViewById(R.id.reviewStarsBigLayout);
			for(int i = 0; i < reviewStarsBigLayout.getChildCount(); i++) {
				((ImageView)reviewStarsBigLayout.getChildAt(i)).setImageDrawable(mReviewStarEmpty);
			}
		}
	}
	
	
	/**
	 * Reapplies the branch colour to the action button, the full review star, the top bar and the
	 * tabs after mBrInfo's colours change.
	 */
	protected void renderBranchColor()
	{
		mActionBtn.init(mBrInfo.getColor1(), findViewById(R.id.actionDarkenView), findViewById(R.id.actionsBigLoc), findViewById(R.id.actionsBigPic), findViewById(R.id.actionsBigRate));
		mReviewStarFull = UtilFunctions.getColorFilledImage(R.drawable.instore_review_star_full_clip, mBrInfo.getColor1(), getBaseContext());
		mBrInfo.setTopBarDisplay(findViewById(R.id.topBarLayout), getBaseContext());
		initBottomMenu();
	}
	
	
	public void setTopBarTitle(String titleTxt) {
		TextView titleView = (TextView)findViewById(R.id.topBarTitle);
		titleView.setText(titleTxt);
	}
	
	/**
	 * mReviewIsShown is cleared right away, before the fade ends, so a second outside touch during
	 * the fade is not consumed again.
	 */
	private void hideAddReview() {
		Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
		final View reviewLayout = findViewById(R.id.reviewLayout);
		
		fadeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				reviewLayout.setVisibility(View.GONE);
			}
		});
		
		reviewLayout.startAnimation(fadeAnim);
		
		mReviewIsShown = false;
	}
	
	protected void showAddReview() {
		mReviewIsShown = true;
		
		Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		final View reviewLayout = findViewById(R.id.reviewLayout);
		final View reviewInnerLayout = findViewById(R.id.reviewInnerLayout);
		reviewInnerLayout.setVisibility(View.VISIBLE);
		
		// The inner panel consumes touches, so only a touch on the surrounding area closes the
		// review.
		reviewInnerLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		reviewLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				
				if(mReviewIsShown) {
					hideAddReview();
					consumed = true;
				}
				
				return consumed;
			}
		});
		
		reviewLayout.setVisibility(View.VISIBLE);
		
		reviewLayout.startAnimation(fadeAnim);
		
		final LinearLayout starsLayout = (LinearLayout)findViewById(R.id.reviewStarsBigLayout);
		
		starsLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Star i fills when the touch x is at least i fifths of the row width. For
				// example, with width 500 and x = 260, the thresholds are 0, 100, 200, 300 and
				// 400, so stars 0 to 2 fill, the rate becomes 3, and stars 3 and 4 empty. Star 0
				// is never emptied here.
				for(int i = 0; i < 5; i++) {
					if(event.getX() >= starsLayout.getWidth() * i / 5) {
						((ImageView)starsLayout.getChildAt(i)).setImageDrawable(mReviewStarFull);
						mCurReviewRate = i + 1;
					}
					else if(i > 0){
						((ImageView)starsLayout.getChildAt(i)).setImageDrawable(mReviewStarEmpty);
					}
				}
				
				return true;
			}
		});
		
		FontableTextView okBtn = (FontableTextView)findViewById(R.id.reviewOKBtn);
		
		okBtn.setBGColor(mBrInfo.getColor1(), false, false);
		okBtn.setOnClickListener(false, false, true, true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No rating plays the star wave to prompt the user. A rating of 1 or 2 closes the
				// panel. A rating of 3 or more swaps to a share panel with that many stars filled.
				// Any rating above 0 is sent.
				if(mCurReviewRate > 0) {
					if(mCurReviewRate < 3) {
						hideAddReview();
					}
					else {
						LinearLayout reviewStarsLayout = (LinearLayout) findViewById(R.id.reviewStarsShareLayout);

						for (int i = 0; i < reviewStarsLayout.getChildCount(); i++) {
							if (i < mCurReviewRate) {
								((ImageView) reviewStarsLayout.getChildAt(i))
										.setImageDrawable(mReviewStarFull);
							}
						}
						
						FontableTextView reviewShareDisBtn = (FontableTextView)findViewById(R.id.reviewShareDisBtn);
						reviewShareDisBtn.setBGColor(mBrInfo.getColor1(), false, false);
						reviewShareDisBtn.setOnClickListener(false, false, false, true, new OnClickListener() {
							@Override
							public void onClick(View v) {
								hideAddReview();
							}
						});
						
						FontableTextView reviewShareBtn = (FontableTextView)findViewById(R.id.reviewShareOKBtn);
						reviewShareBtn.setBGColor(mBrInfo.getColor1(), false, false);
						reviewShareBtn.setOnClickListener(false, false, true, false, new OnClickListener() {
							@Override
							public void onClick(View v) {
								shareReview(mCurReviewRate);
								hideAddReview();
							}
						});
						
						UtilFunctions.fadeViewOut(reviewInnerLayout);
					}
					
					sendReview();
				}
				else {
					doReviewStarsAnim();
				}
			}	
		});
	}
	
	/**
	 * Sends the one star count for all four rating fields. On ERR "0" it stores the result in
	 * mBrInfo and updates the small review summary, but only if the current layout has
	 * numReviewsTxt.
	 */
	private void sendReview() {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("Session", ((TorvoNorApplicationClass)getApplicationContext()).Session);
				param.put("brid", mBrInfo.getBranchID());
				param.put("rate_service", String.valueOf(mCurReviewRate));
				param.put("rate_food", String.valueOf(mCurReviewRate));
				param.put("rate_tokens", String.valueOf(mCurReviewRate));
				param.put("rate_club", String.valueOf(mCurReviewRate));
				
				final JSONObject result = JSONHelper.callFunction("rate", param);
				try {
					if(result.get("ERR").equals("0")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBrInfo.setReviewResult(result);
								
								TextView reviewNumTxt = (TextView)findViewById(R.id.numReviewsTxt);
								
								if(reviewNumTxt != null) {
									reviewNumTxt.setText(mBrInfo.getReviewCntStr());
									
									LinearLayout reviewStarsLayout = (LinearLayout)findViewById(R.id.reviewStarsSmallLayout);
									for(int i = 0; i < reviewStarsLayout.getChildCount(); i++) {
										// Star i is full while i is below the branch's review
										// value. For example, a value of 3.5 fills stars 0 to 3.
										if(i < mBrInfo.getReviewVal()) {
											((ImageView)reviewStarsLayout.getChildAt(i)).setImageDrawable(mReviewStarFull);
										}
										else {
											((ImageView)reviewStarsLayout.getChildAt(i)).setImageDrawable(mReviewStarEmpty);
										}
									}
									reviewNumTxt.setText(mBrInfo.getReviewCntStr());
			
									reviewStarsLayout.setVisibility(View.VISIBLE);
									reviewNumTxt.setVisibility(View.VISIBLE);
									
									findViewById(R.id.noReviewsLayout).setVisibility(View.GONE);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Moves one lit star from left to right every 80 ms. Each step empties the previous star.
	 * After the fifth step the last star is emptied and no more steps are posted, so the row ends
	 * empty after about 400 ms.
	 */
	private void doReviewStarsAnim() {
		final LinearLayout starsLayout = (LinearLayout)findViewById(R.id.reviewStarsBigLayout);
		final Handler handler = new Handler();
		Runnable animStep = new Runnable() {
			@Override
			public void run() {
				if(mReviewAnimIdx > 0) {
					((ImageView)starsLayout.getChildAt(mReviewAnimIdx - 1)).setImageDrawable(mReviewStarEmpty);
				}
				
				if(mReviewAnimIdx < 5) {
					((ImageView)starsLayout.getChildAt(mReviewAnimIdx)).setImageDrawable(mReviewStarFull);
					mReviewAnimIdx++;
					handler.postDelayed(this, 80);
				}
			}
		};
		
		mReviewAnimIdx = 0;
		handler.post(animStep);
	}
	
	/**
	 * The redeem request goes out, marked as sent to a friend, before the SMS composer opens.
	 * onActivityResult hides the redeem layout when the composer returns, whatever its result.
	 */
	protected void sendRewardToFriend(TokenInfo tok) {
		redeemTokenToServer(tok.getTokenCode(), true);
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", tok.getSendSMSTxt());
		startActivityForResult(sendIntent, REQUEST_CODE_SEND_SMS);
	}
	
	/**
	 * Wires the three redeem layout buttons for this token: redeem now, send to a friend by SMS,
	 * or fade the layout out for later.
	 */
	protected void attachRedeemButtons(final TokenInfo tok) {
		findViewById(R.id.redeemOKBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				redeemToken(tok);
			}
		});
		
		findViewById(R.id.redeemSendBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRewardToFriend(tok);
				
				View redeemLay = findViewById(R.id.redeemLayout);
				if(redeemLay != null) {
					UtilFunctions.fadeViewOut(redeemLay);
				}
			}
		});
		
		findViewById(R.id.redeemLaterBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilFunctions.fadeViewOut(findViewById(R.id.redeemLayout));
			}
		});
		
	}
	
	public void showRedeemDialog(final TokenInfo tok) {
		UtilFunctions.logIfDebug("instore", "showing redeem dialog...");
		
		// The flag makes this a single dialog: calls made while one is shown do nothing until
		// hideRedeemDialog clears it.
		if(!mRedeemDialogShown) {
			mRedeemDialogShown = true;
			
			ViewGroup container = (ViewGroup)findViewById(R.id.cardContainer);
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.redeem_dialog_layout, container);
			
			ImageView trumpetImView = (ImageView)findViewById(R.id.trumpetIm);
			trumpetImView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_tabbar_rewards_selected, getBranchInfo().getColor1(), getBaseContext()));
			
			FontableTextView redeemReward= (FontableTextView)findViewById(R.id.redeemDialogRewardTxt);
			redeemReward.setText(tok.getReward());
			redeemReward.setChangingSize(15, 30, 5);
			
			TextView redeemDate = (TextView)findViewById(R.id.redeemDialogDateTxt);
			redeemDate.setText(tok.getAddedDateStr(getBaseContext()));
			
			TextView redeemDesc = (TextView)findViewById(R.id.redeemDialogDescTxt);
			redeemDesc.setText(tok.getRedeemDescText());
			
			TextView redeemTitle = (TextView)findViewById(R.id.redeemTitleTxt);
			redeemTitle.setText("Unlocked Reward");
			
			final FontableTextView disBtn = (FontableTextView)findViewById(R.id.redeemDisBtn);
			disBtn.setTextColor(getBranchInfo().getColor1());
			disBtn.setBGColor(getBranchInfo().getColor1(), false, false);
			
			final FontableTextView okBtn = (FontableTextView)findViewById(R.id.redeemDialogOKBtn);
			okBtn.setTextColor(getBranchInfo().getColor1());
			okBtn.setBGColor(getBranchInfo().getColor1(), false, false);
			
			final LinearLayout redeemLayout = (LinearLayout)findViewById(R.id.redeemDialogLayout);
			final ColoredLinearLayout redeemInnerLayout = (ColoredLinearLayout)findViewById(R.id.redeemDialogInnerLayout);
			
			Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
			
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					redeemLayout.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The buttons get their listeners only when the fade-in ends, so taps during
					// the fade do nothing.
					disBtn.setOnClickListener(false, false, false, true, new OnClickListener() {
						@Override
						public void onClick(View v) {
							hideRedeemDialog();
						}
					});
					
					okBtn.setOnClickListener(false, false, true, false, new OnClickListener() {
						@Override
						public void onClick(View v) {
							redeemToken(tok);
						}
					});
				}
			});
			
			redeemLayout.startAnimation(fadeIn);

			redeemInnerLayout.setBGColor(getBranchInfo().getColor1());
			redeemInnerLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			int dispWidth = getResources().getDisplayMetrics().widthPixels;
			// The card is 84% of the screen width, with its height 1.122034 times its width. For
			// example, a width of 1080 gives about 907 by 1017 pixels.
			redeemInnerLayout.getLayoutParams().width = (int)(dispWidth * 0.84f);
			redeemInnerLayout.getLayoutParams().height = (int)(dispWidth * 0.84f * 1.122034f);
			
			// A touch outside the card closes the dialog. Touches on the card itself are consumed
			// by the inner listener above.
			redeemLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;
					
					if(mRedeemDialogShown) {
						hideRedeemDialog();
						consumed = true;
					}
					
					return consumed;
				}
			});
		}
	}
	
	public void hideRedeemDialog() {
		if(mRedeemDialogShown) {
			mRedeemDialogShown = false;
			
			final LinearLayout redeemLayout = (LinearLayout)findViewById(R.id.redeemDialogLayout);
			
			// onHideRedeem is called only when isSplashVisible is true, that is, when the dialog
			// was closed while the splash is up.
			if(isSplashVisible()) {
				onHideRedeem();
			}
			
			Animation fadeOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(redeemLayout != null) {
						redeemLayout.setVisibility(View.GONE);
					}
				}
			});
			
			// The layout is set GONE only when the fade-out ends. Until then it stays in the
			// layout, but hideRedeemDialog is already guarded by the cleared flag.
			redeemLayout.startAnimation(fadeOut);
		}
	}
	
	protected void toggleOrientation() {
	    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
	    final int curOrientation = display.getRotation();
	    // Requests the other orientation from the current one: a display rotated 90 or 270 degrees
	    // is sent to portrait, and 0 or 180 to landscape. This rotation is what triggers
	    // onConfigurationChanged.
	    switch (curOrientation) {
	    
	    case Surface.ROTATION_270:
	    case Surface.ROTATION_90:
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        break;
	    
	    case Surface.ROTATION_180:
	    case Surface.ROTATION_0:
	    default:
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        break;
	    }
	    
	    // With auto-rotate on, a sensor listener releases the lock once the device is physically
	    // turned to match. From 0 or 180, that is a tilt between 60 and 300 degrees. From 90 or
	    // 270, it is near upright, below 30 or above 330. After releasing the lock the listener
	    // disables itself.
	    if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
	    	final OrientationEventListener listener = new OrientationEventListener(getBaseContext()) {
				@Override
				public void onOrientationChanged(int orientation) {
				    switch (curOrientation) {	    
				    case Surface.ROTATION_270:
				    case Surface.ROTATION_90:
				    	if(orientation < 30 || orientation > 330) {
				    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				    		disable();
				    	}
				        break;
				    
				    case Surface.ROTATION_180:
				    case Surface.ROTATION_0:
				    default:
				    	if(orientation > 60 && orientation < 300) {
				    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				    		disable();
				    	}
				        break;
				    }
				}
			};
			
			listener.enable();
	    }
	}
	
	@Override
	protected void onDestroy() {
		UtilFunctions.logIfDebug("InStoreTopBarActivity", "onDestroy!!! type = " + mActType);
		
		// Matches the registration in onCreate. The pending receiver is removed only when
		// doManualCheckIn registered it.
		unregisterReceiver(mFinishReceiver);
		
		if(mPendingRegistered) unregisterReceiver(mPendingReceiver);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		UtilFunctions.logIfDebug("InStoreTopBarActivity", "onPause!!! type = " + mActType);
		super.onPause();
		
		// Ends the chat callbacks and broadcast handling set up in onResume, so a paused screen
		// does not react.
		mDBSource.detatchtMessageListener();
		
		unregisterReceiver(mReceiver);
		
		if(isFinishing()) {
			mDontRecycle = false;
		}
		
		// Only on low-memory devices, and only when finishing, the container's drawables are
		// unbound to release bitmap memory early.
		if(UtilFunctions.isLowMemDevice() && isFinishing()) {
			UtilFunctions.unbindDrawables(findViewById(R.id.container));
		}
	}
	
	@Override
	public void onBackPressed() {
	    // Back closes the innermost layer first: the settings menu, then the redeem dialog, and
	    // only then leaves through goToMenu.
	    if(mSettingsMenuShown) {
	    	toggleSettingsMenu();
		}
	    else if(mRedeemDialogShown) {
	    	hideRedeemDialog();
	    }
	    else {
	    	goToMenu();
	    	super.onBackPressed();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // After a successful photo, the splash closes at once with no fade and a 30-second loading
	    // dialog waits for the upload result from mPendingReceiver.
	    if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
	    	hideSplash(false);
	    	setResult(resultCode);
	    	
	    	showLoadingDialog("Sending picture...", 30*1000);
	    }
	    else if(requestCode == REQUEST_CODE_SEND_SMS) {
	    	View redeemLay = findViewById(R.id.redeemLayout);
			if(redeemLay != null){
				redeemLay.setVisibility(View.GONE);
			}
	    }
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		UtilFunctions.logIfDebug("instore", "onConfigurationChanged! newConfig.orientation = " + newConfig.orientation);
		
		// Applies only while a redeem is in progress or the dialog is shown. Other rotations need
		// nothing from this class before the superclass call.
		if(mIsRedeeming || mRedeemDialogShown) {
			if(mHorizontalRedeemCard == null) {
				mHorizontalRedeemCard = findViewById(R.id.horizontalRedeemCard);
				mHorizontalRedeemCard.findViewById(R.id.redeemDoneButtonTxt).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleOrientation();
					}
				});
			}
			
			// In landscape the horizontal card shows over the blurred image and the portrait
			// redeem layout fades. In portrait the card is hidden, redeeming ends, portrait is
			// locked and the dialog closes.
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RedeemBGView redeemBG = (RedeemBGView)mHorizontalRedeemCard.findViewById(R.id.redeemBGView);
				redeemBG.setBitmap(appState.getImageLoader().getBlurredBmp());
				mHorizontalRedeemCard.setVisibility(View.VISIBLE);
				UtilFunctions.fadeViewOut(findViewById(R.id.redeemLayout));
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mHorizontalRedeemCard.setVisibility(View.GONE);
				mIsRedeeming = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				hideRedeemDialog();
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before the layout is built, because setContentView and initBottomMenu both depend
		// on the tab type.
		mActType = getIntent().getIntExtra(EXTRA_ACTIVITY_TYPE, ACTIVITY_HOME);
		
		appState = ((TorvoNorApplicationClass)getApplicationContext());
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// The branch and site info are taken from the application object, which is shared by all
		// in-store screens, so changes made by one screen are seen by the others.
		mBrInfo = appState.instoreBranchInfo;
		mSiteInfo = appState.instoreSiteInfo;
		
		mDBSource = ChatDBSource.getInstance(getBaseContext());
		
		registerReceiver(mFinishReceiver, new IntentFilter("com.torvonor.littlecaesars.finishInstoreActivity"));
	}
	
	/**
	 * Touch handler for one tab. It keeps its own mActType, not the activity's: the tab it opens.
	 */
	private class StartActListener implements OnTouchListener {
		private int mActType;
		
		public StartActListener(int actType) {
			super();
			
			mActType = actType;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN highlights the tab at once. ACTION_UP opens its screen, or toggles the
			// settings menu for the settings tab. Returning true is needed so the up event arrives
			// after the down.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(mActType != ACTIVITY_SETTINGS) {
						// changing background color
						v.setBackgroundColor(Color.WHITE);
						
						// changing image color
						((ImageView)v).setImageDrawable(UtilFunctions.getColorFilledImage(getClipID(mActType), mBrInfo.getColor1(), getBaseContext()));
					}
					break;
				case MotionEvent.ACTION_UP:
					if(mActType != ACTIVITY_SETTINGS) {
						// going to activity
						startInstoreActivity(mActType);
					}
					else {
						// showing secondary settings menu
						toggleSettingsMenu();
					}
					break;
			}
			
			return true;
		}
	};


	@Override
	public void onNewMessage(boolean isTok) {
		setChatAlertVisibility();
	}
}
