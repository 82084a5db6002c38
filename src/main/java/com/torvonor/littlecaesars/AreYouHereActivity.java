/*
 * Runs the home screen, which shows two side-by-side lists that repeat without end: nearby
 * branches on the left, and the user's membership cards on the right, or other sites when there
 * are none. onCreate either redirects to registration or to the in-store flow and finishes, or it
 * builds both adapters, links their scrolling and registers a receiver. The two lists stay locked
 * together through one shared pixel offset, scaled by SCROLL_RATIO between them. A handler-driven
 * runnable advances that offset about every 30 ms while neither list is being dragged. Broadcasts
 * either refresh the lists or raise a location-settings prompt.
 */
package com.torvonor.littlecaesars;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AreYouHereActivity extends MenuActivity
{
	/**
	 * The left list moves 2.5 times as far as the right one, so 1000 px on the left maps to 400 px
	 * on the right.
	 */
	private static final float SCROLL_RATIO=2.5f;
    private TorvoNorApplicationClass appState;
    public static final String EXTRA_FROM_INSTORE = "com.torvonor.littlecaesars.fromInStore";

    ListView list1, list2;
    /**
     * Set only while the matching list is being dragged, or is still moving after a drag. While
     * either flag is true, that list drives the other and auto-scroll stops advancing.
     */
    private boolean isLeftListEnabled=false;
    private boolean isRightListEnabled=false;
    private BaseAdapter mNearbyAdapter;
    private BaseAdapter mCardsAdapter;
    private ImageLoader mImageLoader;
    private boolean isReceiverReg=false;
	private int mLeftVisibleItem=0;
	private int mRightVisibleItem=0;
	/**
	 * Row heights in pixels, set in onCreate from 210 dp and 260 dp. Every offset-to-row
	 * conversion divides by these, so the inflated rows must match them.
	 */
	private int mLeftItemHeight;
	private int mRightItemHeight;
	/**
	 * The first time an icon key is seen, this builds a white-tinted image from the branch's
	 * category resource and stores it in mIconMap. Later rows reuse the stored image, so scrolling
	 * through the repeating lists does not rebuild it.
	 */
	private Drawable getIconDrawable(BranchInfo brInfo)
	{
		Drawable dr= mIconMap.get(brInfo.getIcon());
		if(dr==null)
		{
			dr= UtilFunctions.getColorFilledImage(brInfo.getCategoryResID(), Color.WHITE,getBaseContext());
			mIconMap.put(brInfo.getIcon(), dr);
		}
		return dr;
	}
	
	private Map<String, Drawable> mIconMap=new HashMap<String, Drawable>();
	private Dialog mLocationDialog;

	
	/**
	 * Shows a prompt whose two buttons either open the system location settings or finish this
	 * screen. setCancelable(false) stops the back key from dismissing it.
	 */
	private void checkLocationServices()
	{
		// One prompt at a time, and none on a screen that is closing.
		if (isFinishing() || (mLocationDialog != null && mLocationDialog.isShowing()))
			return;
		final Dialog dialog= new Dialog(this);
		mLocationDialog = dialog;
		dialog.setContentView(R.layout.location_dialog);
		dialog.setTitle("Location Services");
		dialog.setCancelable(false);
		dialog.show();

        Button locSettings = (Button) dialog.findViewById(R.id.loc_sett_button);
        // if button is clicked, close the custom dialog
        locSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        
        Button locCancel = (Button) dialog.findViewById(R.id.loc_cancel_button);
        // if button is clicked, close the custom dialog
        locCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

	}
	
	/**
	 * Starts true, so nothing refreshes before the first onResume. While it is set, updateDisplay
	 * does nothing, so broadcasts that arrive in the background are dropped until the next resume
	 * repaints.
	 */
	private boolean mIsPaused=true;
	/**
	 * Refreshes both lists from the shared application state and restarts the auto-scroll chain.
	 * Pending posts are removed before a single new post in 100 ms, so repeated updates on the
	 * main thread do not stack parallel chains. Resetting the timestamp makes the first tick count
	 * as 30 ms.
	 */
	private void updateDisplay()
    {
    	UtilFunctions.logIfDebug("TorvoNor", "AreYouHereActivity updateDisplay!");
    	if(mIsPaused==false)
    	{
    		findViewById(R.id.ruHereLayout).setBackgroundResource(R.drawable.are_you_here_background_highlighted);
    		mNearbyAdapter.notifyDataSetChanged();
    		mCardsAdapter.notifyDataSetChanged();
    		mHandler.removeCallbacks(mAutoScroll);
    		mHandler.postDelayed(mAutoScroll,100);
    		mAutoScrollTS=0;
    		// The cards heading is hidden when the user holds no memberships, which matches the
    		// right list falling back to other sites.
    		if(appState.ruHereCards.size()==0)
				findViewById(R.id.areYouHereMyClubsTxt).setVisibility(View.GONE);
			else
				findViewById(R.id.areYouHereMyClubsTxt).setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class Holder
	{
		TextView siteName;
		TextView siteAddr;
		ImageView iconView;
		ImageView btnView;
		ImageView coverView;
		ImageView gradView;
	}

	
    /**
     * Fills a row from one branch; the row's button opens the in-store flow for that branch.
     */
    private void bindSiteToView(final BranchInfo brInfo,Holder holder,int pos)
    {
    	holder.siteName.setText(brInfo.getBranchName());
 		holder.siteAddr.setText(brInfo.getAddress());
 		holder.iconView.setImageDrawable(getIconDrawable(brInfo));
 		holder.btnView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				UtilFunctions.logIfDebug("TorvoNor","nearby item clicked!");
				appState.startInStore(brInfo,AreYouHereActivity.this);
			}
		});	
 		// Cleared first so that a recycled row does not keep an earlier cover when this branch has
 		// no Yelp URL. The gradient overlay is shown only when a cover is being loaded.
 		holder.coverView.setImageDrawable(null);
 		String yelpURL=appState.yelpURLs.get(brInfo.getBranchID());
	 	if(yelpURL==null||yelpURL.equals(""))
	 	{
	 		holder.gradView.setVisibility(View.GONE);
	 	}
	 	else
	 	{
	 		holder.gradView.setVisibility(View.VISIBLE);
	 		mImageLoader.DisplayImage(yelpURL,holder.coverView);					 				
	 	}

    }

	@Override
    protected void onPause() 
    {           
		// Stopping the chain here means no ticks run while the screen is hidden. onResume restarts
		// it through updateDisplay, but only when the site data is valid.
		mHandler.removeCallbacks(mAutoScroll);
		mIsPaused=true;
        super.onPause();        
    }

	@Override
    protected void onResume() 
    {
		FacebookHelper.publishFBInstall(getBaseContext());

		// Must be cleared before updateDisplay runs, because updateDisplay ignores calls while
		// paused.
		mIsPaused=false;
    	if(appState.ruHereSitesValid==true)
    	{
    		updateDisplay();
    	}
		super.onResume();    
    }
	
	@Override
	protected void onCreate(final Bundle icicle) 
	{
		super.onCreate(icicle);
		Crashlytics.start(this);
		MixPanelHelper.initMP(this);
		UtilFunctions.logIfDebug("TorvoNor","Intent action: "+ getIntent().getAction());
		if(getIntent().getBooleanExtra("UAIntent", false)==true)
		{
			UtilFunctions.logIfDebug("TorvoNor","Started from notification, starting Instore...");
		}
	
		//set height of top bar
		findViewById(R.id.topBarLayout).getLayoutParams().height =(int)(86 * this.getResources().getDisplayMetrics().density);
		findViewById(R.id.areYouHereTxtLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.areYouHereSearchEdit).setVisibility(View.VISIBLE);
		// The value returned by showAreYouHereSearch decides whether the touch is consumed.
		findViewById(R.id.areYouHereSearchEdit).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return showAreYouHereSearch();
			}
		});
		
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this); 
		String Session = settings.getString("Session", "");
		appState = ((TorvoNorApplicationClass)getApplicationContext()); 
		appState.Session=Session;
		UtilFunctions.logIfDebug("TorvoNor","Session = "+Session);
		// Without a saved session, the screen closes and hands over to registration, skipping all
		// list setup.
		if (Session.equals("")) //no Session, open first time registration
		{
			Intent intent = new Intent(AreYouHereActivity.this, FirstTimeRegistrationActivity.class);
			finish();
			startActivity(intent);	
		}
		else 
		{
			// A saved profile picture is decoded only when the application does not already hold
			// one in memory.
			File profilePicFile = new File(this.getFilesDir(),"profilePicture.jpg");
            if(profilePicFile.exists())
            {
            	if(appState.profilePicture==null)
            		appState.profilePicture= BitmapFactory.decodeFile(profilePicFile.getAbsolutePath());
            }
			this.sendBroadcast(new Intent("com.torvonor.littlecaesars.signupFinished"));
			appState.uploadProfilePic();
			mImageLoader = appState.getImageLoader();						
			MixPanelHelper.trackEvent("Homescreen Loaded",null);
			Crashlytics.setUserIdentifier(settings.getString("Email",""));
			// firstTime defaults to true. Unless the caller came from in-store or passed
			// firstTime=false, this screen finishes and opens the in-store flow directly. Only the
			// other branch builds the lists and registers the receiver.
			if(!getIntent().getBooleanExtra(EXTRA_FROM_INSTORE, false) && getIntent().getBooleanExtra("firstTime", true))
			{
				finish();
				appState.startInStore(new BranchInfo("", "", "red", true),null);
			}
			else
			{
				setActLayout(R.layout.are_u_here);
				UtilFunctions.logIfDebug("TorvoNor"," setActLayout  finished");
				
				mLeftItemHeight=(int)(210 * this.getResources().getDisplayMetrics().density);
				mRightItemHeight=(int)(260 * this.getResources().getDisplayMetrics().density);
				// Reports 1000 rows and maps each position onto the site list with a modulo, so a
				// few sites repeat down a list that looks endless; with 3 sites, row 7 shows site
				// 1. Rows are returned unbound while the data is invalid or empty.
				mNearbyAdapter=new BaseAdapter() {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						Holder holder;
				 		View v = convertView;
				 		if (v == null) 
				 		{
				 			v = getLayoutInflater().inflate(R.layout.are_you_here_list_item, parent, false);								 			
				 			v.getLayoutParams().height=mLeftItemHeight;
				 			holder = new Holder();
				 			holder.siteName = (TextView)v.findViewById(R.id.siteNameTxt);
				 			holder.siteAddr = (TextView)v.findViewById(R.id.siteAddrTxt);
				 			holder.iconView = (ImageView)v.findViewById(R.id.siteIcon);
				 			holder.btnView = (ImageView)v.findViewById(R.id.btn);
				 			holder.coverView=(ImageView) v.findViewById(R.id.coverImage);
				 			holder.gradView=(ImageView) v.findViewById(R.id.gradImage);
				 			v.setTag(holder);
				 		} 
				 		else 
				 		{
				 			holder = (Holder)v.getTag();
				 		}
				 		if(appState.ruHereSitesValid && appState.ruHereSites.size()>0)
				 		{
				 			final BranchInfo brInfo=appState.ruHereSites.get(position % appState.ruHereSites.size());
				 			bindSiteToView(brInfo, holder,position);
				 		}
				 			
				 		return v;
					}
					
					@Override
					public long getItemId(int position) {
						return position;
					}
					
					@Override
					public Object getItem(int position) {
						return null;
					}
					
					@Override
					public int getCount() {
						return 1000;
					}
				};
				
		       // Uses the same endless modulo scheme as the left list, but draws membership cards,
		       // and falls back to ruHereSitesOdd when the user has no cards.
		       mCardsAdapter=new BaseAdapter() {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						Holder holder;
				 		View v = convertView;
				 		if (v == null) 
				 		{
				 			v = getLayoutInflater().inflate(R.layout.are_you_here_list_item, parent, false);								 			
				 			v.getLayoutParams().height=mRightItemHeight;
				 			holder = new Holder();
				 			holder.siteName = (TextView)v.findViewById(R.id.siteNameTxt);
				 			holder.siteAddr = (TextView)v.findViewById(R.id.siteAddrTxt);
				 			holder.iconView = (ImageView)v.findViewById(R.id.siteIcon);
				 			holder.btnView = (ImageView)v.findViewById(R.id.btn);
				 			holder.coverView=(ImageView) v.findViewById(R.id.coverImage);
				 			holder.gradView=(ImageView) v.findViewById(R.id.gradImage);
				 			v.setTag(holder);
				 		} 
				 		else 
				 		{
				 			holder = (Holder)v.getTag();
				 		}
				 		if(appState.ruHereSitesValid && appState.ruHereCards.size()>0)
				 		{
				 			final MembershipInfo memInfo=appState.ruHereCards.get(position % appState.ruHereCards.size());
			 				holder.siteName.setText(memInfo.getBusinessName());
			 				// Any failure while resolving the card's main-branch icon leaves the
			 				// row without an icon instead of breaking the row.
			 				try {
			 					holder.iconView.setImageDrawable(getIconDrawable(memInfo.getMainBranch()));
							} catch (Exception e) {
								holder.iconView.setImageDrawable(null);
								e.printStackTrace();
							}
			 				holder.btnView.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									UtilFunctions.logIfDebug("TorvoNor","my cards item clicked!");
									appState.startInStore(memInfo.getMainBranch(),AreYouHereActivity.this);
								}
							});		
			 				holder.coverView.setImageDrawable(null);
			 				String yelpURL=appState.yelpURLs.get(memInfo.getBusinessID());
						 	if(yelpURL==null||yelpURL.equals(""))
						 	{
						 		holder.gradView.setVisibility(View.GONE);
						 	}
						 	else
						 	{
						 		holder.gradView.setVisibility(View.VISIBLE);
						 		mImageLoader.DisplayImage(yelpURL,holder.coverView);					 				
						 	}

				 		}
				 		else if(appState.ruHereSitesValid && appState.ruHereCards.size()==0 && appState.ruHereSitesOdd.size()>0)
						 {
					 		BranchInfo brInfo=appState.ruHereSitesOdd.get(position % appState.ruHereSitesOdd.size());
				 			bindSiteToView(brInfo, holder,position);
						 }

				 		return v;
					}
					
					@Override
					public long getItemId(int position) {
						return position;
					}
					
					@Override
					public Object getItem(int position) {
						return null;
					}
					
					@Override
					public int getCount() {
						return 1000;
					}
					
					// Every row is disabled as a list item, so taps are handled only by the row's
					// button listener.
					@Override
					public boolean areAllItemsEnabled() {
						return false;
					}
					
					@Override
					public boolean isEnabled(int position) {
						return false;
					}
				};
				list1=(ListView)findViewById(R.id.list1);
				list1.setAdapter(mNearbyAdapter);
				list2=(ListView)findViewById(R.id.list2);
				list2.setAdapter(mCardsAdapter);
				UtilFunctions.logIfDebug("TorvoNor"," setAdapters  finished");
				// A touch-drag makes this list the driver and releases the other one. The flags
				// are unchanged in the fling state, so the dragged list keeps driving until it
				// goes idle.
				list1.setOnScrollListener(new AbsListView.OnScrollListener() 
				{
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) 
					{
						UtilFunctions.logIfDebug("AreYouHereActivity","list1 onScrollStateChanged! scrollState = "+scrollState);
						if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						{
							isLeftListEnabled=true;
							isRightListEnabled=false;
						}
						else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
							isLeftListEnabled=false;
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) 
					{
						mLeftVisibleItem=firstVisibleItem;
						// The first child's top is zero or negative, so the offset equals the
						// scroll distance in pixels: first row 3, top -50 and 210 px rows give
						// 3*210+50 = 680. The offset is mirrored to the right list and stored as
						// the shared offset, so auto-scroll resumes from here.
						View c = view.getChildAt(0);
						if(c!=null&&isLeftListEnabled)
						{
							scrollRight(firstVisibleItem*mLeftItemHeight-c.getTop());
				            mLeftCurOffset=firstVisibleItem*mLeftItemHeight-c.getTop();
						}
					}
				});
				list2.setOnScrollListener(new AbsListView.OnScrollListener() 
				{
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) 
					{
						if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						{
							isRightListEnabled=true;
							isLeftListEnabled=false;
						}
						else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
							isRightListEnabled=false;
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) 
					{
						mRightVisibleItem=firstVisibleItem;
						View c = view.getChildAt(0);
						if(c!=null&&isRightListEnabled)
						{
				            scrollLeft(firstVisibleItem*mRightItemHeight-c.getTop());
				            // Multiplying by SCROLL_RATIO converts to left-list pixels, keeping
				            // mLeftCurOffset on one scale whichever list is dragged.
				            mLeftCurOffset=(int)((firstVisibleItem*mRightItemHeight-c.getTop())*SCROLL_RATIO);
						}
					}
				});
				// Memberships are fetched on a separate thread, and the lists refresh when a
				// ruHereUpdate broadcast arrives.
				new GetMembershipsThread(appState).start();
				// One receiver is registered under two filters, and the single unregisterReceiver
				// call in onDestroy removes both. isReceiverReg stops onDestroy from unregistering
				// on the paths that finished early.
				registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.ruHereUpdate"));            
				registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locationDisabled"));     
				isReceiverReg=true;
				UtilFunctions.logIfDebug("TorvoNor"," onCreate  finished");
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		if(isReceiverReg==true)
		{
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Places the left list at the offset times SCROLL_RATIO, split into a row index and an in-row
	 * shift: offset 400 with 210 px rows gives 1000 px, which is row 4 shifted up 160 px. The move
	 * is posted to the list's queue rather than run inside the caller's scroll callback.
	 */
	private void scrollLeft(final float offset)
	{
		list1.post(new Runnable() 
		{
		    public void run() 
		    {
		    	int scaledOffset=(int)(offset*SCROLL_RATIO);
		    	list1.setSelectionFromTop(scaledOffset/mLeftItemHeight, -(scaledOffset%mLeftItemHeight));
		    }
		});		
	}
	/**
	 * Mirror of scrollLeft for the right list, dividing by SCROLL_RATIO: offset 1000 with 260 px
	 * rows gives 400 px, which is row 1 shifted up 140 px.
	 */
	private void scrollRight(final float offset)
	{
		list2.post(new Runnable() 
		{
		    public void run() 
		    {
		    	int scaledOffset=(int)(offset/SCROLL_RATIO);
		    	list2.setSelectionFromTop(scaledOffset/mRightItemHeight, -(scaledOffset%mRightItemHeight));
		    }
		});		
	}
	private Handler mHandler=new Handler();
	/**
	 * Shared scroll position in left-list pixels; both scroll listeners write it and mAutoScroll
	 * advances it.
	 */
	private int mLeftCurOffset=0;
	private long mAutoScrollTS=0;
	/**
	 * Each tick adds one pixel for every whole 30 ms since the previous tick, so a 65 ms gap adds
	 * 2 px and a gap under 30 ms adds nothing. Both lists are then set from the shared offset, and
	 * the runnable reposts itself every 30 ms until its callbacks are removed.
	 */
	private Runnable mAutoScroll=new Runnable() 
	{
		
		@Override
		public void run() 
		{
			long timePassed=30;
			long curTime=System.currentTimeMillis();
			if(mAutoScrollTS>0)
				timePassed=curTime-mAutoScrollTS;
			mAutoScrollTS=curTime;
			if(isLeftListEnabled==false && isRightListEnabled==false)
			{
				mLeftCurOffset=mLeftCurOffset+(int)(timePassed/30);
				scrollLeft(mLeftCurOffset/SCROLL_RATIO);
				scrollRight(mLeftCurOffset);
			}
			long delay=30;
			
			
			mHandler.postDelayed(this, delay);
		}
	};	
    /**
     * Runs on the main thread: ruHereUpdate refreshes the lists, and locationDisabled raises the
     * settings prompt.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
        	String action = intent.getAction();
    		if ("com.torvonor.littlecaesars.ruHereUpdate".equals(action))
    		{
    			updateDisplay();
    		}
    		else if ("com.torvonor.littlecaesars.locationDisabled".equals(action))
    		{
	    		UtilFunctions.logIfDebug("AllSpotsList","got LOCATION_DISABLED! scroll = ");
	    		checkLocationServices();	    		
    		}
    		
	    }
    };
}
