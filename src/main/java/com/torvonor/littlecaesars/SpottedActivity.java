/*
 * Base activity that shows in-site, live-offer and QR-scan results on top of any screen. A
 * broadcast receiver registered in onResume and unregistered in onPause either starts the in-store
 * flow at once or slides a popup into the content root whose buttons take the user in or dismiss
 * it. QR results go from onActivityResult to a worker thread that calls the server, then back
 * through mHandler on the main thread, which first clears the loading overlay. The loading overlay
 * methods share mLoadingDialogShown, mLoadingImView and mRootView, so they need onCreate to have
 * run first.
 */
package com.torvonor.littlecaesars;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpottedActivity extends FragmentActivity
{
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the activity; the QR worker thread posts here so that dialogs are shown on that
	 * thread. Every message first removes the loading overlay started for the scan, then either
	 * calls the onGoodQR hook or shows an error alert.
	 */
	protected Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
    		UtilFunctions.logIfDebug("instore", "got message!");		

        	SpottedActivity.this.stopLoadingDialog();
        	
    		if(msg.what == MESSAGE_GOOD_QR)
    			SpottedActivity.this.onGoodQR();
    		else if(msg.what == MESSAGE_ERR_QR)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(SpottedActivity.this);
    			// arg1 is 1 only for the generic failure text, so repeat-punch and wrong-code
    			// errors appear without a title.
    			if(msg.arg1 == 1) builder.setTitle("System Error");
    			builder.setMessage((String)msg.obj);
    			builder.setCancelable(true)
    			.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					dialog.dismiss();
    				}
    			});
    			builder.show();

    		}
        }
    };
	
	
	public static final int REQUEST_CODE_SCAN_QR = 28;
	/**
	 * Hook called after the server accepts a scanned code; empty here.
	 */
	protected void onGoodQR() { }
	/**
	 * While set, the receiver ignores in-site broadcasts; a successful scan result also sets it,
	 * and only enableSpottedPopup clears it.
	 */
	protected void disableSpottedPopup() { mDisablePopup = true; }
	protected void enableSpottedPopup() { mDisablePopup = false; }


	public static final int REQUEST_CODE_BT_DISCOVER = 2542;
	public static final int NUM_LOADING_IMAGES = 11;
	public static final int NUM_TRUMPET_IMAGES = 10;		
	public static final int MESSAGE_ERR_QR = 1;
	public static final int MESSAGE_GOOD_QR = 2;
	
	public static final long SPOTTED_ANIMATION_DURATION = 1000;
	private static final String SYS_ERR_MSG_TXT = "Please try again later";
	private static final String REPETITIVE_MSG_TXT = "Cards can only be punched every so often.";
	private static final String WRONG_QR_MSG_TXT = "Sorry, incorrect QR code";
	public static final int BT_DISCOVER_DURATION = 300;

	/**
	 * When true, an in-site broadcast starts the in-store flow and finishes this activity without
	 * showing the popup.
	 */
	private boolean mTakeInImmediate = false;
	private boolean mFinishOnDismiss = false;
	private boolean mDisablePopup = false;
	/**
	 * Defaults to whether the device counts as low-memory, so on such devices taking the popup's
	 * offer finishes this activity instead of just removing the popup.
	 */
	private boolean mFinishOnTakeIn =  UtilFunctions.isLowMemDevice();
	public static final long NETWORK_TIMEOUT = 10000;
	public static final float REDEEM_WIDTH_FRACTION = 0.84f;
	public static final float REDEEM_WIDTH_HEIGHT_RATIO = 1.122034f;
	
	
	private boolean mQRScanInPrgrs = false;
	
	public void setFinishOnDismiss(boolean newValue)
	{
		mFinishOnDismiss = newValue;
	}
	
	public void setFinishOnTakeIn(boolean newValue)
	{
		mFinishOnTakeIn = newValue;
	}
	
	public void setTakeInImmediate(boolean newValue)
	{
		mTakeInImmediate = newValue;
	}
	
	protected void goToMenu() { goToMenu(false); }
    /**
     * Opens InstoreMain with the current branch and the checked-in flag, then finishes this
     * activity. When not checked in, CLEAR_TOP drops any activities above an existing InstoreMain
     * instance in the task.
     */
    protected void goToMenu(boolean checkedIn)
    {
    	Intent intent = new Intent(getBaseContext(), InstoreMain.class);
    	intent.putExtra("branchInfo", this.getBranchInfo());
    	intent.putExtra("fromInstore", true);
    	intent.putExtra("Located", checkedIn);
    	if (!checkedIn)
    	{
    		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}
		startActivity(intent);

    	finish();
    }
    
    protected void launchQRScan()
    {
		CrittercismHelper.leaveBreadcrumb("scanning qr code");
        // The scan action is paired with an explicit class so the bundled capture screen handles
        // it; its result returns to onActivityResult under REQUEST_CODE_SCAN_QR.
        Intent qrIntent = new Intent("com.google.zxing.client.android.SCAN");
	    qrIntent.setClass(getApplicationContext(), CaptureActivity.class);
	    qrIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
	    startActivityForResult(qrIntent, REQUEST_CODE_SCAN_QR);
    }
 
	/**
	 * Shows a two-button alert for a live offer; "Later" only dismisses, while "Open App" starts
	 * the in-store flow for the branch carried by the broadcast.
	 */
	protected void onLiveOffer(final BranchInfo brInfo, String msgStr, String msgTitle)
	{
		CrittercismHelper.leaveBreadcrumb("showing live offer dialog");

		DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				TorvoNorApplicationClass appState = 
						((TorvoNorApplicationClass) SpottedActivity.this.getApplication());
				appState.startInStore(brInfo,SpottedActivity.this);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msgTitle);
		builder.setMessage(msgStr);
		builder.setNegativeButton("Later", dismissListener);
		builder.setPositiveButton("Open App", openListener).show();
	}
	
	/**
	 * Full-size loading overlay with a message. A second call while one is up only replaces the
	 * text, so callers can update progress without stacking overlays. Otherwise it inflates the
	 * loading layout into the content root, starts the frame loop and schedules mTimeout after
	 * timeOut milliseconds.
	 */
	public void showLoadingDialog(String messageTxt, long timeOut)
	{
		UtilFunctions.logIfDebug("TorvoNor", "showing Loading dialog...");

		if(mLoadingDialogShown)
		{
			UtilFunctions.logIfDebug("TorvoNor", "Loading dialog already shown!");
			TextView messageView = (TextView) findViewById(R.id.loadingMessageTxt);
			if(messageView != null)
				messageView.setText(messageTxt);
			return;
		}
		else
		{
			mLoadingDialogShown = true;
			
			LayoutInflater inflater = 
					(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.loading, mRootView);

			mLoadingImView = (ImageView) findViewById(R.id.loadingIm);
			TextView messageView = (TextView) findViewById(R.id.loadingMessageTxt);
			messageView.setText(messageTxt);

			mHandler.post(mLoadingStep);
			mHandler.postDelayed(mTimeout, timeOut);
		}

	}
	
	protected BranchInfo getBranchInfo() {
		// Only the two in-store activity types supply a branch; any other subclass gets null,
		// which the QR worker thread dereferences without a check.
		if (this instanceof InStoreTopBarActivity)
			return ((InStoreTopBarActivity) this).getBranchInfo();
		else
			if (this instanceof InstoreMain)
				return ((InstoreMain) this).getBranchInfo();
			return null;
	}

	/**
	 * Small-frame variant without a message. Instead of a server-error timeout it schedules
	 * mNetworkTimeout, which after 10 seconds reveals the no-network text but leaves the overlay
	 * running.
	 */
	public void showSmallLoadingDialog()
	{
		UtilFunctions.logIfDebug("TorvoNor", "showing Loading dialog...");

		if(mLoadingDialogShown)
		{
			UtilFunctions.logIfDebug("TorvoNor", "Loading dialog already shown!");
			return;
		}
		else
		{
			// Creating processing dialog //
			//----------------------------//
			
			mLoadingDialogShown = true;
			
			LayoutInflater inflater = 
					(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.loading, mRootView);

			mLoadingImView = (ImageView) findViewById(R.id.loadingIm);
			mHandler.post(mSmallLoadingStep);
			mHandler.postDelayed(mNetworkTimeout, NETWORK_TIMEOUT);
		}

	}

	/**
	 * Animates a view the caller already owns: nothing is inflated and mLoadingDialogShown is not
	 * checked first, so a second call starts a second frame loop.
	 */
	public void showLoadingDialog(String messageTxt, long timeOut, ImageView view)
	{
		UtilFunctions.logIfDebug("TorvoNor", "showing Loading dialog...");
		mLoadingImView = view;
		mLoadingDialogShown = true;
		
		mHandler.post(mLoadingStep);
		mHandler.postDelayed(mTimeout, timeOut);
	}

	/**
	 * Guarded by mLoadingDialogShown, so a call with nothing showing does nothing. It removes the
	 * small frame loop and both timeouts, but not mLoadingStep.
	 */
	public void stopSmallLoadingDialog()
	{
		UtilFunctions.logIfDebug("instore", "stopping small Loading dialog!");
		if(mLoadingDialogShown)
		{
			mHandler.removeCallbacks(mSmallLoadingStep);
			mHandler.removeCallbacks(mTimeout);
			mHandler.removeCallbacks(mNetworkTimeout);
			View loadingLayout = findViewById(R.id.loadingLayout);
			mRootView.removeView(loadingLayout);
			{
				View nonetView = findViewById(R.id.noNetTxt);
				if(nonetView != null)
					nonetView.setVisibility(View.GONE);
			}

			mLoadingDialogShown = false;
		}
	}

	private ImageView mLoadingImView;

	/**
	 * Cancels both frame loops and both timeouts before removing the inflated layout, so no
	 * pending runnable touches the removed image view; then it hides any no-network text and
	 * clears the flag.
	 */
	public void stopLoadingDialog()
	{
		UtilFunctions.logIfDebug("instore", "stopping Loading dialog!");
		if(mLoadingDialogShown)
		{
			mHandler.removeCallbacks(mLoadingStep);
			mHandler.removeCallbacks(mSmallLoadingStep);
			mHandler.removeCallbacks(mTimeout);
			mHandler.removeCallbacks(mNetworkTimeout);
			View loadingLayout = findViewById(R.id.loadingLayout);
			mRootView.removeView(loadingLayout);
			{
				View nonetView = findViewById(R.id.noNetTxt);
				if(nonetView != null)
					nonetView.setVisibility(View.GONE);
			}

			mLoadingDialogShown = false;
		}
	}
	
	
	/**
	 * Counts launches in a preference where -1 means never ask again. Each call adds one, and on
	 * reaching 3 it shows the dialog and resets to 0; for example a stored 2 becomes 3, the dialog
	 * appears and 0 is saved, while a stored -1 is left alone.
	 */
	private void showRateUsDialog()
	{
		// Get the dialog data from preferences //
		final SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int rateUsCnt = pref.getInt("com.torvonor.littlecaesars.rateUsCnt", 0);
		if(rateUsCnt != -1)
		{
			rateUsCnt++;
			
			if(rateUsCnt == 3)
			{
				rateUsCnt = 0;
				// Show the rate us dialog //
				//-------------------------//
				final Dialog rateUsDialog = new Dialog(this);
				rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A transparent window background lets the custom layout's own shape show instead
				// of the default dialog frame.
				rateUsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				rateUsDialog.setContentView(R.layout.rate_us_dialog);
				final FontableButton rateBtn = (FontableButton) rateUsDialog.findViewById(R.id.rateBtn);
				final FontableButton laterBtn = (FontableButton) rateUsDialog.findViewById(R.id.laterBtn);
				rateBtn.init(getResources().getColor(R.color.menu_blue), true);
				rateBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						final String appPackageName = getPackageName();
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=" + appPackageName));
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
							      Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				        SpottedActivity.this.startActivity(marketIntent);
				        
				        // Writing -1 here, after the outer code has already saved 0 when the
				        // dialog opened, stops later launches from asking again.
				        pref.edit().putInt("com.torvonor.littlecaesars.rateUsCnt", -1).commit();
				        
						rateUsDialog.dismiss();
					}
				});
				laterBtn.init(getResources().getColor(R.color.menu_blue), false);
				laterBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						rateUsDialog.dismiss();
					}
				});
				rateUsDialog.findViewById(R.id.noThanksTxt).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						pref.edit().putInt("com.torvonor.littlecaesars.rateUsCnt", -1).commit();
						rateUsDialog.dismiss();
					}
				});
				rateUsDialog.show();
			}
			// Put the dialog data on preferences //
			//-------------------------------------//
			pref.edit().putInt("com.torvonor.littlecaesars.rateUsCnt", rateUsCnt).commit();
		}
	}
	
	/**
	 * Frame loop for the full overlay. The counter cycles 1..11, so from the starting 1 the first
	 * frame shown is loading_2, and after loading_11 it wraps to loading_1. It reposts itself
	 * every 40 ms, one cycle taking 11 × 40 = 440 ms.
	 */
	private Runnable mLoadingStep = new Runnable()
    {
    	public void run()
    	{
    		UtilFunctions.logIfDebug("TorvoNor", "mLoadingStep!");

    		if(mLoadingImCtr == NUM_LOADING_IMAGES) mLoadingImCtr = 1;
    		else mLoadingImCtr++;

    		try
			{
					// The drawable id is found by field name through reflection; if no such field
					// exists the exception is caught and the loop simply stops, because the repost
					// is skipped.
					int curImage = R.drawable.class.getField("loading_" + String.valueOf(mLoadingImCtr)).getInt(null);
					mLoadingImView.setImageResource(curImage);
					mHandler.postDelayed(this, 40);

			} 
    		catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
    	}
    };

    /**
     * Same 1..11 cycle and 40 ms step as mLoadingStep, but it reads the loading_small_ frames; it
     * shares mLoadingImCtr with that loop.
     */
    private Runnable mSmallLoadingStep = new Runnable()
    {
    	public void run()
    	{
    		UtilFunctions.logIfDebug("TorvoNor", "mSmallLoadingStep!");

    		if(mLoadingImCtr == NUM_LOADING_IMAGES) mLoadingImCtr = 1;
    		else mLoadingImCtr++;

    		try
    		{
    			int curImage = R.drawable.class.getField("loading_small_" + String.valueOf(mLoadingImCtr)).getInt(null);
    			mLoadingImView.setImageResource(curImage);
    			mHandler.postDelayed(this, 40);

    		} 
    		catch (IllegalArgumentException e)
    		{
    			e.printStackTrace();
    		} catch (SecurityException e)
    		{
    			e.printStackTrace();
    		} catch (IllegalAccessException e)
    		{
    			e.printStackTrace();
    		} catch (NoSuchFieldException e)
    		{
    			e.printStackTrace();
    		}
    	}
    };
	
    /**
     * Fires after the timeout given to showLoadingDialog. If the overlay is still up, it removes
     * it and tells the user the server failed, so a request that never answers does not leave the
     * overlay up for good.
     */
    Runnable mTimeout = new Runnable()
    {

		@Override
		public void run()
		{
			if(mLoadingDialogShown)
			{
				stopLoadingDialog();
				Toast.makeText(getBaseContext(), "There is a problem with the server. Please try again later.", 
						Toast.LENGTH_LONG).show();
			}
	
		}

    };
    
    /**
     * Shows the no-network text but leaves the overlay up; the stop methods hide that text again.
     */
    Runnable mNetworkTimeout = new Runnable()
    {

		@Override
		public void run()
		{
			if(mLoadingDialogShown)
			{
				SpottedActivity.this.findViewById(R.id.noNetTxt).setVisibility(View.VISIBLE);
			}
		}

    };
    
    /**
     * Frame index shared by both loops, kept between runs so the next overlay resumes where the
     * last one stopped.
     */
    private int mLoadingImCtr = 1;
	private boolean mLoadingDialogShown = false;
	
	/**
	 * The activity's content root, set in onCreate; the loading layout is inflated into it and
	 * removed from it.
	 */
	private ViewGroup mRootView;
 
	/**
	 * Returns false when the current layout has no splash view at all.
	 */
	protected boolean isSplashVisible()
	{
		View splashLayout = findViewById(R.id.splashLayout);
		if (splashLayout == null)
			return false;
		return (splashLayout.getVisibility() == View.VISIBLE);

	}
	
	protected void onHideRedeem()
	{
		
	}
	protected void onLocated()
	{
		
	}
	protected void onDismissLocated()
	{
		
	}

	/**
	 * On builds before Honeycomb it asks for a 32-bit window with dithering. The static firstAct
	 * flag makes the setup call and the rate-us check run once per process, in whichever subclass
	 * is created first, and rate-us only when a session string is present.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			getWindow().setFormat(PixelFormat.RGBA_8888);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		}

		if(UtilFunctions.isLowMemDevice() == true)
		{
			// Passing null for both arguments makes the resources recompute their state with the
			// current configuration.
			getResources().updateConfiguration(null, null);
		}
		
	    mRootView = (ViewGroup) this.getWindow().getDecorView()
	            .findViewById(android.R.id.content);
	    if (TorvoNorApplicationClass.firstAct) 
	    {
	    	TorvoNorApplicationClass.firstAct = false;
	    	UtilFunctions.logIfDebug("TorvoNor", "Application first time!!!");
	    	
	    	GCMHelper.takeOff(this);

	    	if(TorvoNorApplicationClass.mSession != null && !TorvoNorApplicationClass.mSession.equals(""))
	    		showRateUsDialog();
			
	    }
	}
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * Handles two actions: the in-site notice and the live-offer notice. It is registered in
	 * onResume and unregistered in onPause, so broadcasts arriving while the activity is paused
	 * are not seen.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			if(intent.getAction().equals("com.torvonor.littlecaesars.locatedNow"))
			{
				if(mDisablePopup)
					return;
				CrittercismHelper.leaveBreadcrumb("spottedInSite");
				SpottedActivity.this.onLocated();
				UtilFunctions.logIfDebug("TorvoNor", "got LOCATED broadcast!!! siteID = " 
						+ intent.getStringExtra("BranchID"));
				// Immediate mode skips the popup: the in-store flow starts with the site stored on
				// the application, and this activity finishes.
				if(mTakeInImmediate)
				{
					TorvoNorApplicationClass appState = 
							((TorvoNorApplicationClass) SpottedActivity.this.getApplication());
					appState.startInStore(appState.locatedSiteInfo, SpottedActivity.this);
					SpottedActivity.this.finish();
					return;
				}
				
				final ViewGroup rootView = (ViewGroup) SpottedActivity.this.getWindow().getDecorView()
				        .findViewById(android.R.id.content);
				LayoutInflater inflater = (LayoutInflater) SpottedActivity.this.getSystemService(
						SpottedActivity.this.LAYOUT_INFLATER_SERVICE);
				// Display the spotted activity //
				//------------------------------//
				inflater.inflate(R.layout.spotted_layout, rootView);
				final RelativeLayout spottedLayout = 
						(RelativeLayout) SpottedActivity.this.findViewById(R.id.spottedLayout);
				ImageView chkMark = (ImageView) SpottedActivity.this.findViewById(R.id.spottedCheckIcon);
				chkMark.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_share_visit_v_013, 
								SpottedActivity.this.getResources().getColor(R.color.menu_blue), 
								SpottedActivity.this.getBaseContext()));
				TextView siteNameTxt = (TextView) spottedLayout.findViewById(R.id.spotNameTxt);
				siteNameTxt.setText(intent.getStringExtra("BranchName"));

				// Slide-out: moves the popup down by its own layout height and, with fill-after,
				// holds it there until the end listener removes it from the root.
				final TranslateAnimation downAnim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 
						spottedLayout.getLayoutParams().height);
				downAnim.setDuration(SPOTTED_ANIMATION_DURATION);
				downAnim.setFillAfter(true);
				downAnim.setAnimationListener(new TranslateAnimation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						rootView.removeView(spottedLayout);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				// Animate the spotted activity from above into view //
				//---------------------------------------------------//
				TranslateAnimation upAnim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.ABSOLUTE, spottedLayout.getLayoutParams().height, 
						TranslateAnimation.ABSOLUTE, 0);
				upAnim.setDuration(SPOTTED_ANIMATION_DURATION);
				upAnim.setAnimationListener(new TranslateAnimation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Once the popup is in place, wire up its buttons
						final FontableTextView takeInTxt = (FontableTextView) SpottedActivity.this.
								findViewById(R.id.spottedTakeInTxt);
						takeInTxt.setBGColor(SpottedActivity.this.getResources().getColor(R.color.menu_blue), 
								false, false);
						takeInTxt.setOnClickListener(new Button.OnClickListener() 
						{ 
							public void onClick(View view) 
							{
								TorvoNorApplicationClass appState = 
										((TorvoNorApplicationClass) SpottedActivity.this.getApplication());
								appState.startInStore(appState.locatedSiteInfo, SpottedActivity.this);
								// Takes the user in using the application's located site, not the
								// branch name from the broadcast, then either finishes or just
								// removes the popup, depending on mFinishOnTakeIn.
								if(SpottedActivity.this.mFinishOnTakeIn)
								{
									SpottedActivity.this.finish();
								}
								else
								{
									rootView.removeView(spottedLayout);
								}
							}
						}); 
						final FontableTextView dismissTxt = (FontableTextView) SpottedActivity.this.
								findViewById(R.id.spottedDismissTxt);
						dismissTxt.setBGColor(SpottedActivity.this.getResources().getColor(R.color.menu_blue), 
								false, false);
						dismissTxt.setOnClickListener(new Button.OnClickListener() 
						{ 
							public void onClick(View view) 
							{
								// Finishing skips the slide-out animation and the onDismissLocated
								// hook; otherwise the hook runs first and the popup slides away.
								if(SpottedActivity.this.mFinishOnDismiss)
								{
									SpottedActivity.this.finish();
								}
								else
								{
									onDismissLocated();
									spottedLayout.startAnimation(downAnim);
								}
							}
						}); 
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation)
					{
						spottedLayout.setVisibility(View.VISIBLE);
					}
				});
				spottedLayout.startAnimation(upAnim);
			}
			else
				if(intent.getAction().equals("com.torvonor.littlecaesars.showLiveOffer"))
				{
					SpottedActivity.this.onLiveOffer((BranchInfo) intent.getParcelableExtra("com.torvonor.littlecaesars.branchInfo"),
							intent.getStringExtra("com.torvonor.littlecaesars.alertMsg"),
							intent.getStringExtra("com.torvonor.littlecaesars.rewardTitle"));
					
				}
		}
	};
	
	@Override
	protected void onPause()
	{
		stopLoadingDialog();
		stopSmallLoadingDialog();
		System.gc();
		unregisterReceiver(mReceiver);
		TorvoNorApplicationClass.activityPaused();
		// A 500 ms grace period: if another of the app's activities resumes in that time, the
		// visibility check fails and nothing is stopped. Only when none has become visible is the
		// app treated as backgrounded, which stops location services and closes the chat database
		// if a session exists.
		mHandler.postDelayed(new Runnable()
		{ 
		    public void run()
		    {
		    	if(TorvoNorApplicationClass.isActivityVisible() == false)
		    	{
    				CrittercismHelper.leaveBreadcrumb("ApplicationBroughtToBackground");
		    		TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplication();
			    	UtilFunctions.logIfDebug("TorvoNor", "Application brought to background!!!");
			    	appState.stopLocationServices();
			    	if(TorvoNorApplicationClass.mSession != null && !TorvoNorApplicationClass.mSession.equals(""))
			    	{
			    		ChatDBSource.getInstance(getBaseContext()).close();
			    	}

		    	}
		    }
		    
		}, 500);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		TorvoNorApplicationClass.activityResumed();
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locatedNow"));
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.showLiveOffer"));
    	TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplication();
    	appState.startLocationServices();
    	if(TorvoNorApplicationClass.mSession != null && !TorvoNorApplicationClass.mSession.equals("")) 
    	{
    		ChatDBSource.getInstance(getBaseContext()).open();
    	}

	}
	
	/**
	 * Asks the system to make the device discoverable for 300 seconds; the outcome is only logged
	 * in onActivityResult.
	 */
	public void requestBTDiscover()
	{
        Intent discoverableIntent = 
        		new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BT_DISCOVER_DURATION);
        startActivityForResult(discoverableIntent, REQUEST_CODE_BT_DISCOVER);
	}

	
	/**
	 * Every result is first handed to the social login helper, whatever its request code, before
	 * the QR and discoverability codes are checked here.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		UtilFunctions.logIfDebug("instore", 
				"SpottedActivity onActivityResult! req: " + requestCode + " res: " + resultCode);

		FacebookHelper.authCallBack(this, requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_SCAN_QR && resultCode == RESULT_OK)
		{
			// Popups are turned off while the code is being checked and are not turned back on
			// here; the loading overlay has a 30-second timeout.
			mDisablePopup = true;
	    	showLoadingDialog("Verifying QR...", 30000);

    		final String scanResult = data.getStringExtra("SCAN_RESULT");
    		String format = data.getStringExtra("SCAN_RESULT_FORMAT");
    		UtilFunctions.logIfDebug("punchcard", "scanResult: " + scanResult + " format: " + format);
    			
		    // The network call runs off the main thread; results only reach the UI through
		    // mHandler messages.
		    new Thread()
		    {
		    	public void run()
		    	{
	    			String brid = 
	    					SpottedActivity.this.getBranchInfo().getBranchID();
	    			Map<String, String> param = new HashMap<String, String>();
	    			
	    			final TorvoNorApplicationClass appState = 
	    					(TorvoNorApplicationClass) SpottedActivity.this.
	    					getApplicationContext();
	    			param.put("Session", appState.Session);
	    			param.put("brid", brid);
	    			param.put("punch_qr", scanResult);
	        		JSONObject result = 
	        				JSONHelper.callFunction("insideapp/refresh", param);
	        		UtilFunctions.logIfDebug("punchcard", 
	        				"ERR =  " + result.optString("ERR"));

	        		try
					{
		        		// Success needs ERR "0" and punched_qr "1"; it stores the returned tokens
		        		// and marks the in-store branch as on site before posting the good
		        		// message.
		        		if(result.getString("ERR").equals("0") && 
		        				result.getString("punched_qr").equals("1"))
		        		{
		        			appState.setInstoreTokenList(result.getJSONArray("tokens"));
			        		appState.instoreBranchInfo.setOnSite(true);
			    			UtilFunctions.logIfDebug("instore", "sending good message!");		

		        			SpottedActivity.this.mHandler.sendEmptyMessage(MESSAGE_GOOD_QR);
		        		}
		        		else
		        		{
		        			String errMsg = SYS_ERR_MSG_TXT;
		        			int setTitle = 1;
		        			// punched_qr "11" maps to the repeat-punch text and "13" to the
		        			// wrong-code text, both shown without a title; any other failure gets
		        			// the generic text with the "System Error" title.
		        			if(result.optString("punched_qr").equals("11"))
		        			{
		        				errMsg = REPETITIVE_MSG_TXT;
		        				setTitle = 0;
		        			}
		        			else
		        			if(result.optString("punched_qr").equals("13"))
		        			{
		        				errMsg = WRONG_QR_MSG_TXT;
		        				setTitle = 0;
		        			}
		        			Message msg = SpottedActivity.this.mHandler.obtainMessage(MESSAGE_ERR_QR, errMsg);
		        			msg.arg1 = setTitle;
		        			SpottedActivity.this.mHandler.sendMessage(msg);
		        		}
					} 
	        		catch (JSONException e)
					{
						// On a JSON error no message is posted, so the overlay stays until the
						// 30-second mTimeout removes it and shows the server-error toast.
						e.printStackTrace();
					}
		    	}
	    	}.start();
			
		}
		
		if(requestCode == REQUEST_CODE_BT_DISCOVER) 
	    {
	    	UtilFunctions.logIfDebug("instore",
	    			"onActivityResult! resultCode = " + resultCode);
	    }
	}


	/**
	 * A flag subclasses can set and read.
	 */
	public boolean isQRScanInPrgrs() {
		return mQRScanInPrgrs;
	}


	public void setQRScanInPrgrs(boolean mQRScanInPrgrs) {
		this.mQRScanInPrgrs = mQRScanInPrgrs;
	}


    
}
