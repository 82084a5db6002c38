/*
 * Shows the first punch card from the application-wide list. The card is rebound to the layout on
 * create, on resume and on return to portrait. An unlocked card shows flipper child 1, the reward
 * details. Otherwise child 0, the card grid, is shown with a completion listener that slides to
 * the details once a punch fills the card. A good QR scan plays the punch animation after a short
 * delay. Landscape fades out the redeem layout.
 */
package com.torvonor.littlecaesars;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

public class PunchCardListActivity extends InStoreTopBarActivity
{
	private ViewFlipper mFlipper;	
	private TorvoNorApplicationClass appState;
	private PunchCardInfo mPunchCardInfo;
	
	 @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
		UtilFunctions.logIfDebug("instore", "PunchCardListActivity onConfigurationChanged! newConfig.orientation = " + newConfig.orientation);
    	super.onConfigurationChanged(newConfig);
    	
    	// The redeem layout is hidden in landscape, and portrait rebinds the whole card.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    		UtilFunctions.fadeViewOut(findViewById(R.id.redeemLayout));
    	else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			updateDisplay();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		appState = (TorvoNorApplicationClass)getApplication();
		setContentView(R.layout.instore_punchcard);
		setTopBarTitle("Punch Card");
		UtilFunctions.logIfDebug("instore", "punch method: " + getBranchInfo().getPunchMethod() + " onsite = " + getBranchInfo().isOnSite());
		String yelpURL = appState.yelpURLs.get(getBranchInfo().getBranchID());
		updateDisplay();
	}
	
	private void updateDisplay()
	{
		// With a null or empty list nothing is bound and mPunchCardInfo keeps its earlier value,
		// which is null before any card is bound.
		if(appState.instorePunchCardList != null && appState.instorePunchCardList.size() > 0)
		{
			mPunchCardInfo = appState.instorePunchCardList.get(0);
			mPunchCardInfo.setAct(this);
			mPunchCardInfo.setPunchCardToView(findViewById(R.id.punchcardFlipper));
			final ScrollView scrol = ((ScrollView)findViewById(R.id.punchCardScroll));
			// The next layout pass scrolls to the top once; the listener then removes itself, so
			// listeners don't pile up over repeated updates.
			scrol.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
			{	
				@Override
				public void onGlobalLayout()
				{
					scrol.fullScroll(ScrollView.FOCUS_UP);
					scrol.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			UtilFunctions.logIfDebug("instore", "PunchCardListActivity updateDisplay! scroll = " + scrol.getScrollY());
			mFlipper = (ViewFlipper)findViewById(R.id.punchcardFlipper);
			attachRedeemButtons(mPunchCardInfo);
			// 1 is the unlocked status
			if(mPunchCardInfo.getStatus() == TokenInfo.STATUS_UNLOCKED)
			{
				UtilFunctions.logIfDebug("instore", "PunchCardListActivity STATUS_UNLOCKED! tokenCode = " + mPunchCardInfo.getTokenCode());
				mPunchCardInfo.setDetailsToViews(new TokenInfo.RewardDetailsViews(findViewById(R.id.instoreRootView)), getBaseContext());
				// Animations are cleared so a rebind switches child instantly; only the completion
				// path below sets slide animations.
				mFlipper.setInAnimation(null);
				mFlipper.setOutAnimation(null);
				mFlipper.setDisplayedChild(1);
			}
			else
			{
				mFlipper.setInAnimation(null);
				mFlipper.setOutAnimation(null);
				mFlipper.setDisplayedChild(0);
				mPunchCardInfo.setOnCompletedListener(new PunchCardInfo.OnCompletedListener() 
				{
					@Override
					public void onCompleted() 
					{
						// The list's first element is read again at completion time, so the
						// details and redeem buttons follow whatever card is first then.
						mPunchCardInfo = appState.instorePunchCardList.get(0);
						mPunchCardInfo.setDetailsToViews(new TokenInfo.RewardDetailsViews(findViewById(R.id.instoreRootView)), getBaseContext());
						attachRedeemButtons(mPunchCardInfo);
						mFlipper.setInAnimation(getBaseContext(), R.anim.left_trans_in);
						mFlipper.setOutAnimation(getBaseContext(), R.anim.left_trans_out);
						mFlipper.showNext();
					}
				});
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		// A check-in overlay left from before is stopped and hidden before the card is rebound.
		RelativeLayout chkInLayout = (RelativeLayout)findViewById(R.id.punchCardCheckInLayout);
		chkInLayout.clearAnimation();
		chkInLayout.setVisibility(View.GONE);
		updateDisplay();
		super.onResume();
	}
	
	@Override
	protected void onGoodQR()
	{
		super.onGoodQR();
		Handler handler = new Handler();
		// The 400 ms delay postpones the punch animation. With no card shown yet (an empty list
		// at updateDisplay), the refreshed list's card, which counts this punch, is shown instead.
		handler.postDelayed(new Runnable() 
		{	
			@Override
			public void run() 
			{
				if(mPunchCardInfo == null)
					updateDisplay();
				else
					mPunchCardInfo.doTargetAnimation(false);
			}
		}, 400);
		// Marks on the shared application state that a scan succeeded.
		appState.didScanQR = true;
	}
	
	@Override
	protected void onPause()
	{
		UtilFunctions.logIfDebug("instore", "PunchCardListActivity onPause!");
		// The cog animation started by check-in is stopped when the activity leaves the
		// foreground.
		CheckInActivity.stopCogAnimation();
		super.onPause();
	}
}
