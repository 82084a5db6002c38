/*
 * Hosts a shared screen frame for the app's tabbed screens, made of a top bar, a bottom row of tab
 * icons and two containers that callers fill through setActLayout and setStaticLayout. A touch on
 * a tab goes to startMenuActivity, which launches the matching screen with an "ActType" extra and
 * reorders it to the front. onResume reads the same extra to highlight the current tab. A
 * broadcast with the finish action closes every registered instance at once, and
 * keepLocationActive decides in onDestroy whether location services are stopped and analytics
 * flushed. The home search box is opened and closed as a pair of animated transitions guarded by
 * mHomeSearchOn.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuActivity extends SpottedActivity
{
	/**
	 * These codes travel as the "ActType" extra, and an intent without the extra is treated as
	 * ACTIVITY_HOME (0) by both startMenuActivity and the tab highlighting in onResume.
	 */
	private static final int ACTIVITY_HOME		= 0;
	private static final int ACTIVITY_NEARBY	= 1;
	private static final int ACTIVITY_CLUBS		= 2;
	private static final int ACTIVITY_PROFILE	= 3;
	private static final int ACTIVITY_AREAS		= 4;
	
	private boolean menuIsOpen = true;
	private int yDelta;
	/**
	 * Set by showSplash and cleared by hideSplash or by onCreate when firstTime is false, so the
	 * fade-out runs at most once per showSplash.
	 */
	private boolean splashIsVisible = false;
	/**
	 * When true, onDestroy leaves location services running, skips the analytics flush and unbinds
	 * only the two content containers. startMenuActivity sets it just before switching tabs, and
	 * onNewIntent clears it.
	 */
	private boolean keepLocationActive = false;
	
	public void setKeepLocationActive(boolean keepLocationActive)
	{
		this.keepLocationActive = keepLocationActive;
	}

	public static final int REQUEST_CODE_MENU_ACTIVITY = 6342;
	
	public static final int MENU_LEFT_MARGIN_DIP = 7;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so every live instance finishes when
	 * the finish action is broadcast, as onBackPressed does.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Close the activity
                finish();
        }
	};
	/**
	 * Becomes true only through setActLayout, and onDestroy unbinds drawables only when it is set.
	 */
	private boolean layoutIsSet = false;
	
	protected TorvoNorApplicationClass appState; 

	private LinearLayout mContainerLayout; 
	private LinearLayout mStaticContainerLayout; 
	private LinearLayout mMenuLayout;
	private float mDensity;
	/**
	 * True only when onCreate sees firstTime false without showMenu true. It then skips tab wiring
	 * and highlighting and gives back presses the default behaviour.
	 */
	private boolean mMenuDisabled = false;
	
	private SearchPlacesAdapter mClubNameAdapter;
	
	public boolean isMenuOpen()
	{
		return menuIsOpen;
	}
	
	protected void onMenuChange(boolean menuIsOpen)
	{

	}
	
	public void startNearby()
	{
		startMenuActivity(R.id.nearby_image);
	}
	
	/**
	 * Maps a tab view id to its target screen and ActType code. For example, on the nearby screen
	 * (ActType 1), tapping home yields 0, which differs from 1, so home is launched. Tapping
	 * nearby yields 1 again, so nothing starts.
	 */
	private void startMenuActivity(int viewID)
	{
		Intent startIntent = new Intent();

		switch(viewID)
		{
		case R.id.areas_image: 
			startIntent.setClass(getBaseContext(), AreasListActivity.class);
			startIntent.putExtra("ActType", ACTIVITY_AREAS);
			break;
		case R.id.home_image: 
			startIntent.setClass(getBaseContext(), AreYouHereActivity.class);
			startIntent.putExtra("ActType", ACTIVITY_HOME);
			break;
		case R.id.nearby_image: 
			startIntent.setClass(getBaseContext(), AllSpotsListAcitivity.class);
			startIntent.putExtra("ActType", ACTIVITY_NEARBY);
			break;
		case R.id.clubs_image:
			startIntent.setClass(getBaseContext(), MembershipsListActivity.class);
			startIntent.putExtra("ActType", ACTIVITY_CLUBS);
			break;
		case R.id.profile_image:
			startIntent.setClass(getBaseContext(), MyProfileActivity.class);
			startIntent.putExtra("ActType", ACTIVITY_PROFILE);
			break;
		}
		
		// Only switch when a different menu entry was chosen
		if(startIntent.getIntExtra("ActType", 0) != getIntent().getIntExtra("ActType", 0))
		{
			// Set before leaving so that if this screen is destroyed while the new one is in use,
			// location services keep running.
			keepLocationActive = true;
			
			// firstTime false makes the target hide its splash in onCreate, and showMenu true
			// keeps its tab bar enabled.
			startIntent.putExtra("firstTime", false);
			startIntent.putExtra("showMenu", true);
			// SINGLE_TOP with REORDER_TO_FRONT brings an already running instance of the target
			// forward instead of creating a new one, which then receives onNewIntent. NO_ANIMATION
			// suppresses the transition.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(startIntent, REQUEST_CODE_MENU_ACTIVITY);
		}
	}
	
	/**
	 * Resource 0 removes the selected background. The icon is swapped for four tab ids, while
	 * areas_image gets only the background change.
	 */
	private static void highlightView(ImageView v, boolean highlightOn)
	{
		v.setBackgroundResource(highlightOn ? R.drawable.new_tab_selected_bg : 0);
    	if(v.getId() == R.id.nearby_image) 
    		v.setImageResource(highlightOn ? R.drawable.new_tab_nearby_highlighted : R.drawable.new_tab_nearby_off);
    	else if(v.getId() == R.id.clubs_image)
    		v.setImageResource(highlightOn ? R.drawable.new_tab_myclubs_highlighted : R.drawable.new_tab_myclubs_off );
    	else if(v.getId() == R.id.profile_image)
    		v.setImageResource(highlightOn ? R.drawable.new_tab_profile_highlighted : R.drawable.new_tab_profile_off ); 
    	else if(v.getId() == R.id.home_image)
    		v.setImageResource(highlightOn ? R.drawable.new_tab_home_highlighted : R.drawable.new_tab_home_off ); 
	}
    
	private boolean mHomeSearchOn = false;
	private boolean mSrchEditMarginSet = false; 
	/**
	 * Returns true when it opens the search and false when it was already open.
	 * hideAreYouHereSearch undoes each step through the same mHomeSearchOn flag.
	 */
	protected boolean showAreYouHereSearch()
	{
		if(!mHomeSearchOn)
		{
			mHomeSearchOn = true;
			
			ListView srchList = (ListView)findViewById(R.id.areYouHereSearchList);
			UtilFunctions.fadeViewIn(srchList);
			UtilFunctions.fadeViewIn(findViewById(R.id.areYouHereSearchSep));
			
			// Shrinks the top bar to 43dp while searching, and hideAreYouHereSearch restores it to
			// 86dp. At density 2 that is 86 px, later 172 px.
			findViewById(R.id.topBarLayout).getLayoutParams().height = (int)(43.0f * getResources().getDisplayMetrics().density); 
			findViewById(R.id.areYouHereTxtLayout).setVisibility(View.GONE);
			
			// The top-left button is the mapBtn view given a back icon, which is why
			// hideAreYouHereSearch hides it through hideMapBtn.
			setTopLeftBtnListener(R.drawable.instore_main_back_button_grey, new View.OnClickListener()
			{
				public void onClick(View v)
				{
					hideAreYouHereSearch();
				}
			});
			
			setTopBarTitle("Search");
			
			final MyEditText srchEdit = (MyEditText)findViewById(R.id.areYouHereSearchEdit);
			UtilFunctions.updateBGResourceWithRetainedPadding(srchEdit, R.drawable.are_you_here_search_bg_stroke);
			
			// Moves the box from its laid-out top to 53dp below the parent's top. At density 2
			// with a top of 400 px, the delta is 106 - 400 = -294 px, so it moves up. fillAfter
			// keeps it there after the 400ms delay and the 400ms move.
			Animation transAnim = new TranslateAnimation(0, 0, 0, 53.0f * getResources().getDisplayMetrics().density - srchEdit.getTop());
			transAnim.setDuration(400);
			transAnim.setStartOffset(400);
			transAnim.setFillAfter(true);
			transAnim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {
					
				}
				
				public void onAnimationRepeat(Animation animation) {
	
				}
				
				// Clearing, focusing and forcing the keyboard wait until the box has reached its
				// final place.
				public void onAnimationEnd(Animation animation) {
					srchEdit.setText("");
					srchEdit.requestFocus();

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(srchEdit, InputMethodManager.SHOW_FORCED);
				}
			});
			srchEdit.startAnimation(transAnim);
			
			// A new adapter is built on each opening, linking the result list to the edit box.
			mClubNameAdapter = new SearchPlacesAdapter(srchList, srchEdit, true, this);

			
			srchEdit.setKeyboardListener(new MyEditText.KeyboardListener()
			{
				
				// Dismissing the keyboard by any means closes the whole search view.
				public void onKeyboardChange(boolean isShown) {
					if(!isShown)
					{
						hideAreYouHereSearch();
					}
				}

				public void onDone() {
					
				}
			});
			return true;
		}
		return false;
	}

	// Hides the search box on the home screen
	protected boolean hideAreYouHereSearch()
	{
		// Returns false when the search is not open, so repeated calls, such as from the keyboard
		// listener, do nothing.
		if(mHomeSearchOn)
		{
			mHomeSearchOn = false;
			
			clearTopBarTitle();
			hideMapBtn();
	
			final MyEditText srchEdit = (MyEditText)findViewById(R.id.areYouHereSearchEdit);
			
			// Hide the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(srchEdit.getWindowToken(), 0);

			// Uses the same start offset as the opening animation. A view animation does not
			// change getTop, so the box returns exactly from where it was drawn.
			Animation transAnim = new TranslateAnimation(0, 0, 53.0f * getResources().getDisplayMetrics().density - srchEdit.getTop(), 0);
			transAnim.setDuration(400);
			transAnim.setStartOffset(400);
			transAnim.setFillAfter(true);
			transAnim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {
					
				}
				
				public void onAnimationRepeat(Animation animation) {
	
				}
				
				// The list fade-out and the restored 86dp bar wait for the slide back, so the
				// layout does not jump under the moving box.
				public void onAnimationEnd(Animation animation) {
					srchEdit.setText("");
					srchEdit.clearFocus();
					UtilFunctions.updateBGResourceWithRetainedPadding(srchEdit, R.drawable.are_you_here_search_bg);

					UtilFunctions.fadeViewOut(findViewById(R.id.areYouHereSearchList));
					UtilFunctions.fadeViewOut(findViewById(R.id.areYouHereSearchSep));
					findViewById(R.id.topBarLayout).getLayoutParams().height = (int)(86.0f * getResources().getDisplayMetrics().density);
					findViewById(R.id.areYouHereTxtLayout).setVisibility(View.VISIBLE);
				}
			});
			srchEdit.startAnimation(transAnim);

			// Moves focus off the edit box onto the tab bar.
			mMenuLayout.requestFocus();
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the inflated layout as children of the content container. It must run after onCreate
	 * has set menu_layout, and it marks the screen for drawable unbinding in onDestroy.
	 */
	public void setActLayout(int layoutID)
	{
		layoutIsSet = true;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout containerLayout = (LinearLayout)findViewById(R.id.container);
		inflater.inflate(layoutID, containerLayout);
	}
	
	/**
	 * Fills the separate static container and, unlike setActLayout, does not set layoutIsSet.
	 */
	public void setStaticLayout(int layoutID)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout containerLayout = (LinearLayout)findViewById(R.id.staticContainer);
		inflater.inflate(layoutID, containerLayout);
	}
	
	/**
	 * Swaps the logo and search title for a text title, and clearTopBarTitle reverses the swap.
	 */
	public void setTopBarTitle(String titleTxt)
	{
		ImageView logoIm = (ImageView)findViewById(R.id.topBarLogo);
		logoIm.setVisibility(View.GONE);
		
		TextView searchTitleView = (TextView)findViewById(R.id.searchTitle);
		searchTitleView.setVisibility(View.GONE);
		
		TextView titleView = (TextView)findViewById(R.id.topBarTitle);
		titleView.setText(titleTxt);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setSearchMode()
	{
		RelativeLayout topBarLayout = (RelativeLayout)findViewById(R.id.topBarLayout);
		topBarLayout.setBackgroundColor(getResources().getColor(R.color.search_top_bar));
		hideTopRightBtnImage();
		
		setTopBarTitle("Search Results");
	}
	
	public void clearTopBarTitle()
	{
		ImageView logoIm = (ImageView)findViewById(R.id.topBarLogo);
		logoIm.setVisibility(View.VISIBLE);
		
		TextView titleView = (TextView)findViewById(R.id.topBarTitle);
		titleView.setVisibility(View.GONE);
		
		TextView searchTitleView = (TextView)findViewById(R.id.searchTitle);
		searchTitleView.setVisibility(View.GONE);
	}
	
	public void setMapBtnListener(View.OnClickListener listener)
	{
		ImageView mapBtn = (ImageView)findViewById(R.id.mapBtn);
		mapBtn.setVisibility(View.VISIBLE);
		
		UtilFunctions.buttonEffect(mapBtn, listener);
	}

	public void hideMapBtn()
	{
		findViewById(R.id.mapBtn).setVisibility(View.GONE);
	}

	public void showMapBtn()
	{
		View mapBtn = findViewById(R.id.mapBtn);
		mapBtn.setVisibility(View.VISIBLE);
		mapBtn.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in));
	}

	/**
	 * Only changes the icon and hides the cancel button. setTopRightBtnListener is what makes the
	 * button visible.
	 */
	public void setTopRightBtnImage(int resID)
	{
		ImageView searchBtn = (ImageView)findViewById(R.id.searchBtn);
		searchBtn.setImageResource(resID);
		
		findViewById(R.id.cancelBtn).setVisibility(View.GONE);
	}
	
	public void setTopRightBtnListener(View.OnClickListener listener)
	{
		ImageView btn = (ImageView)findViewById(R.id.searchBtn);
		btn.setVisibility(View.VISIBLE);
		
		UtilFunctions.buttonEffect(btn, listener);
	}

	/**
	 * Reuses the mapBtn view, so it replaces the map button, and hideMapBtn hides either use.
	 */
	public void setTopLeftBtnListener(int resID, View.OnClickListener listener)
	{
		ImageView btn = (ImageView)findViewById(R.id.mapBtn);
		btn.setImageResource(resID);
		btn.setVisibility(View.VISIBLE);
		UtilFunctions.buttonEffect(btn, listener);
	}

	public void hideTopRightBtnImage()
	{
		ImageView search = (ImageView)findViewById(R.id.searchBtn);
		search.setVisibility(View.GONE);
	}
	
	/**
	 * The top-right image, cancel and edit buttons share one place, so the image is hidden first.
	 */
	public void showCancelBtn(View.OnClickListener cancelListener)
	{
		hideTopRightBtnImage();
		View cancelBtn = findViewById(R.id.cancelBtn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(cancelListener);
	}
	
	public void showEditBtn(String btnTxt, View.OnClickListener editListener)
	{
		hideTopRightBtnImage();
		TextView editBtn = (TextView)findViewById(R.id.editBtn);
		editBtn.setText(btnTxt);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(editListener);
	}

	Handler menuHandler;
	
	public void showSplash()
	{
		findViewById(R.id.splash_image).setVisibility(View.VISIBLE);
		splashIsVisible = true;
		
		showSmallLoadingDialog();
	}

	public void hideSplash()
	{
		if(splashIsVisible)
		{
			stopLoadingDialog();
			
			splashIsVisible = false;
			
			// fillAfter leaves the image fully transparent after 700ms while its visibility stays
			// VISIBLE.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(700);
			anim.setFillAfter(true);
			findViewById(R.id.splash_image).startAnimation(anim);
		}
	}
	
	public int getYDelta()
	{
		return yDelta;
	}
	
	public ViewGroup getMenuRootView()
	{
		return (ViewGroup)findViewById(R.id.menuRootLayout);
	}
	
	
	/**
	 * ACTION_DOWN must be consumed (true) for the view to receive ACTION_UP, which is where the
	 * tab switch happens.
	 */
	private View.OnTouchListener menuTouchListener = new View.OnTouchListener() 
	{
        public boolean onTouch(View v, MotionEvent e) 
        {
            switch(e.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                	highlightView((ImageView)v, true);
                    break;
                	
                case MotionEvent.ACTION_UP:
                	startMenuActivity(v.getId());
                	break;
            }
            return true;
        }
    };
	
	/**
	 * Needs onCreate to have run, since menuHandler is created there. It clears every pending
	 * callback and message on that handler before hiding the tab bar.
	 */
	protected void disableMenu()
	{
		menuHandler.removeCallbacksAndMessages(null);
		
		mMenuLayout.setVisibility(View.GONE);
	}
	
	protected void onPause() 
	{
		super.onPause();
		
		UtilFunctions.logIfDebug("TorvoNor", "This is onPause of menu activity! ");
	}
	
	protected void onStart()
	{
		UtilFunctions.logIfDebug("TorvoNor", "This is onStart of menu activity! ");
	
		super.onStart();
	}
	
	protected void onStop()
	{
		UtilFunctions.logIfDebug("TorvoNor", "This is onStop of menu activity! ");
		
		super.onStop();
	}

	protected void onCreate(Bundle icicle)
	{
		UtilFunctions.logIfDebug("TorvoNor", "This is onCreate of menu activity! firstTime = " + 
				getIntent().getBooleanExtra("firstTime", true));
		super.onCreate(icicle);
		
		// The layout must be set before any findViewById below, and before callers use
		// setActLayout.
		setContentView(R.layout.menu_layout);
		
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.finishMenuActivity"));
		
		mContainerLayout = (LinearLayout)findViewById(R.id.container);
		mStaticContainerLayout = (LinearLayout)findViewById(R.id.staticContainer);
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    mDensity = metrics.density;
	    
	    // Passing 0 turns off window animations for this screen.
	    getWindow().setWindowAnimations(0);
		
		appState = (TorvoNorApplicationClass)getApplication();
		
		mMenuLayout = (LinearLayout)findViewById(R.id.menuLayout);
		
		final MyEditText srchEdit = (MyEditText)findViewById(R.id.areYouHereSearchEdit);
		// Place the search box relative to the root height once the layout is known
		getMenuRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// The global layout listener fires on every layout pass and is never removed, so the
			// flag limits the margin change to the first pass. With a root height of 1600 px at
			// density 2, the top margin is 1600 - 224 = 1376 px.
			public void onGlobalLayout()
			{
				if(!mSrchEditMarginSet)
				{
					mSrchEditMarginSet = true;
					
					UtilFunctions.logIfDebug("TorvoNor", "getMenuRootView().getHeight() = " + getMenuRootView().getHeight());
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)srchEdit.getLayoutParams();
					lp.topMargin = (int)(getMenuRootView().getHeight() - 112 * mDensity);
					srchEdit.setLayoutParams(lp);
					
					UtilFunctions.logIfDebug("TorvoNor", "lp.topMargin = " + lp.topMargin);
				}
			}
		});
		
		menuHandler = new Handler();
		
		// The splash shows only while showSplash has put it up; firstTime false also drops that.
		// showMenu is only read when firstTime is false, and its default hides the menu.
		if(!getIntent().getBooleanExtra("firstTime", true))
		{
			findViewById(R.id.splash_image).setVisibility(View.GONE);
			splashIsVisible = false;
			
			if(!getIntent().getBooleanExtra("showMenu", false))
			{
				mMenuLayout.setVisibility(View.GONE);
				mMenuDisabled = true;
			}
		}
		
		// Tab touches are wired only when the menu is enabled, so a disabled menu never starts
		// another screen.
		if(!mMenuDisabled)
		{
			ImageView areasImage = (ImageView)findViewById(R.id.areas_image);
			ImageView homeImage = (ImageView)findViewById(R.id.home_image);
			ImageView nearbyImage = (ImageView)findViewById(R.id.nearby_image);
			ImageView clubsImage = (ImageView)findViewById(R.id.clubs_image);
			ImageView profileImage = (ImageView)findViewById(R.id.profile_image);
	
			areasImage.setOnTouchListener(menuTouchListener);
			nearbyImage.setOnTouchListener(menuTouchListener);
			clubsImage.setOnTouchListener(menuTouchListener);
			profileImage.setOnTouchListener(menuTouchListener);
			homeImage.setOnTouchListener(menuTouchListener);
		}
	}
	
	/**
	 * A tab brings this screen back to the front. It is the current screen again, so closing it
	 * stops location services and flushes analytics as it would had it never switched.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		keepLocationActive = false;
	}
	
	/**
	 * onNewIntent does not call setIntent, so getIntent keeps the launch intent and its ActType
	 * picks the tab to highlight. A missing extra counts as ACTIVITY_HOME, and the areas tab shows
	 * only a background highlight.
	 */
	protected void onResume()
	{
		UtilFunctions.logIfDebug("MenuActivity", "This is onResume of menu activity! type = " + 
				getIntent().getIntExtra("ActType", ACTIVITY_NEARBY));
		
		if(!mMenuDisabled)
		{
			ImageView areasImage = (ImageView)findViewById(R.id.areas_image);
			ImageView homeImage = (ImageView)findViewById(R.id.home_image);
			ImageView nearbyImage = (ImageView)findViewById(R.id.nearby_image);
			ImageView myClubsImage = (ImageView)findViewById(R.id.clubs_image);
			ImageView profileImage = (ImageView)findViewById(R.id.profile_image);
			
    		if(getIntent().getIntExtra("ActType", ACTIVITY_HOME) == ACTIVITY_AREAS)
    		{
    			highlightView(areasImage, true);
    			highlightView(homeImage, false);
    			highlightView(nearbyImage, false);
    			highlightView(myClubsImage, false);
    			highlightView(profileImage, false);
    		}
    		else if(getIntent().getIntExtra("ActType", ACTIVITY_HOME) == ACTIVITY_HOME)
    		{
    			highlightView(areasImage, false);
    			highlightView(homeImage, true);
    			highlightView(nearbyImage, false);
    			highlightView(myClubsImage, false);
    			highlightView(profileImage, false); 
    		}
    		else if(getIntent().getIntExtra("ActType", ACTIVITY_HOME) == ACTIVITY_NEARBY)
    		{
    			highlightView(areasImage, false);
    			highlightView(homeImage, false);
    			highlightView(nearbyImage, true);
    			highlightView(myClubsImage, false);
    			highlightView(profileImage, false);
    		}
    		else if(getIntent().getIntExtra("ActType", ACTIVITY_HOME) == ACTIVITY_CLUBS)
    		{
    			highlightView(areasImage, false);
    			highlightView(homeImage, false);
    			highlightView(nearbyImage, false);
    			highlightView(myClubsImage, true);
    			highlightView(profileImage, false);
    		}
    		else if(getIntent().getIntExtra("ActType", ACTIVITY_HOME) == ACTIVITY_PROFILE)
    		{
    			highlightView(areasImage, false);
    			highlightView(homeImage, false);
    			highlightView(nearbyImage, false);
    			highlightView(myClubsImage, false);
    			highlightView(profileImage, true);
    		}
		}
    	
    	super.onResume();
	}
	
	/**
	 * With the menu enabled, back broadcasts the finish action, which closes every menu screen,
	 * this one included, in one step. Otherwise the default back applies.
	 */
	public void onBackPressed()
	{
		if(!mMenuDisabled)
		{
			sendBroadcast(new Intent("com.torvonor.littlecaesars.finishMenuActivity"));
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * The receiver is unregistered first so that a late broadcast does not reach a finished
	 * screen.
	 */
	protected void onDestroy()    
	{
		UtilFunctions.logIfDebug("TorvoNor", "This is onDestroy of menu activity! ");
		unregisterReceiver(mReceiver);

		if(!keepLocationActive)
		{
			TorvoNorApplicationClass app = (TorvoNorApplicationClass)getApplication();
			
			app.stopLocationServices();
			
			MixPanelHelper.flush();
		}
		
		if(layoutIsSet)
		{
			// When the screen is left through a tab switch, only the content containers lose their
			// drawables. Otherwise the whole root, including the bar and tabs, is unbound.
			if(keepLocationActive)
			{
				UtilFunctions.unbindDrawables(mContainerLayout);
				UtilFunctions.unbindDrawables(mStaticContainerLayout);
			}
			else
				UtilFunctions.unbindDrawables(getMenuRootView());
			
			if(UtilFunctions.isLowMemDevice())
			{
				getResources().updateConfiguration(null, null);
			}
		}

		
		super.onDestroy();
	}
}
