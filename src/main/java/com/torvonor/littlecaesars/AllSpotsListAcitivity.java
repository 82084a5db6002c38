/*
 * Shows a list of nearby sites above a grid of category filters, with a search panel that slides
 * down over them. Location, disabled-location and wrong-session broadcasts arrive through
 * mReceiver. The first location update builds the list adapter through updateList, and
 * mListIsUpdated stops later broadcasts and resumes from rebuilding it. Choosing a category or
 * pressing search starts another instance of this same activity carrying EXTRA_CATEGORY, which
 * puts it in search mode: it waits behind a loading dialog and finishes on back. showSearch and
 * hideSearch toggle mSearchIsShown and swap the top bar between the logo or title and the search
 * field, while static helpers format metre distances as text and build the detail-screen intent
 * for a branch.
 */
package com.torvonor.littlecaesars;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllSpotsListAcitivity extends MenuActivity {

    private static final long FADE_DURATION = 300;

    private static final String JOIN_US_TXT = "Join us and receive";

    /**
     * Base of the static map request; getNearestPlaceMap appends the center, zoom, size, markers,
     * style and format parameters to it.
     */
    private static final String GOOGLE_MAP_BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";

    /**
     * Intent extra key. onCreate only checks that it is present, not its value, to switch into
     * search mode, and showSearchResults stores the chosen category number under it.
     */
    private static final String EXTRA_CATEGORY = "com.torvonor.littlecaesars.AllSpotsListAcitivity.category";

    private ListView mListView;
    private SiteListEndlessAdapter mAdapter;
    private DisplayMetrics metrics;
    /**
     * addSite appends the distance of each site it adds to the list, in the same order the rows
     * are added to the data list.
     */
    private ArrayList<Integer> mDistList = new ArrayList<Integer>();

    private boolean mJoinedClub = false;

    /**
     * Filled by a background thread in getNearestPlaceMap. Once it is non-null, it is reused for
     * every later call whatever branch is passed.
     */
    private Bitmap mNearestPlaceMap = null;

    private Map<String, SoftReference<Bitmap>> mSiteLogos = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Set in onCreate when the launching intent has EXTRA_CATEGORY; it changes how onResume loads
     * and how onBackPressed leaves.
     */
    private boolean mSearchMode;

    /**
     * Both adapters are created anew each time showSearch runs, and hideSearch resets them, so
     * hideSearch depends on showSearch having run first.
     */
    private SearchPlacesAdapter mPlacesAdapter;
    private SearchPlacesAdapter mClubNameAdapter;

    /**
     * The dialog cannot be cancelled, so the user must pick a button: settings dismisses it and
     * opens the system location settings with request code 0, and cancel dismisses it and finishes
     * this activity.
     */
    private void checkLocationServices() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.location_dialog);
        dialog.setTitle("Location Services");
        dialog.setCancelable(false);
        dialog.show();
        Button locSettings = (Button) dialog.findViewById(R.id.loc_sett_button);
        locSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startActivityForResult(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        Button locCancel = (Button) dialog.findViewById(R.id.loc_cancel_button);
        locCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Uses category 0, which addSite treats as matching every site.
     */
    private void updateList() { updateList(0); }

    /**
     * Set by updateList. While true, location broadcasts no longer rebuild the adapter, and
     * onResume only calls notifyDataSetChanged on the existing one.
     */
    private boolean mListIsUpdated = false;

    /**
     * Dismisses the loading dialog, marks the list as built, replaces the list adapter with a new
     * SiteListEndlessAdapter, fills the category grid and hides the splash. The flag is set before
     * the adapter is built, so a broadcast arriving afterwards skips this method.
     */
    private void updateList(int chosenCat) {
        UtilFunctions.logIfDebug("AllSpotsList", "updating list...");
        stopLoadingDialog();

        mListIsUpdated = true;

        TorvoNorApplicationClass applicationContext = (TorvoNorApplicationClass) getApplicationContext();

        // The cast requires the layout's list view to be an ExtendedListView; any other class
        // throws ClassCastException here.
        mAdapter = new SiteListEndlessAdapter(this, mSearchMode, (ExtendedListView) mListView);

        mListView.setAdapter(mAdapter);

        GridView catGrid = (GridView) findViewById(R.id.gridview);
        catGrid.setAdapter(new CategoryAdapter());

        hideSplash();
    }

    /**
     * Registered in onCreate for four actions and unregistered in onDestroy. The membershipsUpdate
     * action has no branch below, so receiving it does nothing here.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvonor.littlecaesars.locationUpdate".equals(action)) {
                UtilFunctions.logIfDebug("AllSpotsList", "got LOCATION_UPDATE! scroll = "+mListView.getFirstVisiblePosition());

                // Only the first location update builds the list; later updates leave the existing
                // adapter in place.
                if (mListIsUpdated == false) { updateList(mSelectedCat); }

            } else if ("com.torvonor.littlecaesars.locationDisabled".equals(action)) {
                UtilFunctions.logIfDebug("AllSpotsList", "got LOCATION_DISABLED! scroll = ");
                checkLocationServices();
            } else if ("com.torvonor.littlecaesars.wrongSession".equals(action)) {
                UtilFunctions.logIfDebug("AllSpotsList", "got WRONG_SESSION! scroll = ");
                // A rejected session clears every default shared preference and blanks the session
                // both on the application object and in its static field. It then replaces this
                // activity with the registration screen, flagged with wrongSession.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AllSpotsListAcitivity.this);
                settings.edit().clear().commit();
                appState.Session = TorvoNorApplicationClass.mSession = "";

                Intent firstTimeIntent = new Intent(getBaseContext(), FirstTimeRegistrationActivity.class);
                firstTimeIntent.putExtra("wrongSession", true);
                finish();
                startActivity(firstTimeIntent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts registered below are delivered on the main thread, so onReceive cannot run
        // until onCreate has returned and mListView has been assigned.
        MixPanelHelper.initMP(this);

        UtilFunctions.logIfDebug("TorvoNor", "Intent action: " + getIntent().getAction());
        if (getIntent().getBooleanExtra("UAIntent", false)) {
            UtilFunctions.logIfDebug("TorvoNor", "Started from notification, starting Instore...");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an empty string when no session is stored, which the log line reports as
        // absent.
        String Session = sharedPref.getString("Session", "");
        UtilFunctions.logIfDebug("TorvoNor", "Session present = " + !Session.isEmpty());

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The session read from preferences is pushed onto the application object so the rest of
        // the app sees it.
        appState = (TorvoNorApplicationClass)getApplicationContext();
        appState.Session = Session;

        registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locationUpdate"));
        registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locationDisabled"));
        registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.membershipsUpdate"));
        registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.wrongSession"));

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setActLayout(R.layout.all_spots_list);

        setTopRightBtnImage(R.drawable.torvonor_header_search );
        setTopRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrittercismHelper.leaveBreadcrumb("allSpotsList_searchBtn_pressed");
                showSearch();
            }
        });

        setMapBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrittercismHelper.leaveBreadcrumb("allSpotsList_mapBtn_pressed");
                Intent intent = new Intent(getBaseContext(), ShowMapActivity.class);
                intent.putExtra("firstTime", false);
                intent.putExtra("fromNearby", true);
                startActivity(intent);
            }
        });

        mListView = (ListView) findViewById(android.R.id.list);
        // A cache color hint of 0 is transparent, and a null divider removes the lines between
        // rows.
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mListView.setClipChildren(false);
        mListView.setFocusable(false);
        mListView.setClickable(false);

        // A search-mode instance zeroes the list's bottom margin before the first layout pass, so
        // the list reaches the bottom of its parent.
        if (getIntent().hasExtra(EXTRA_CATEGORY)) {
            setSearchMode();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
            lp.bottomMargin = 0;

            mSearchMode = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TorvoNorApplicationClass app = (TorvoNorApplicationClass) getApplicationContext();

        // Search mode waits behind a 30-second loading dialog until a location broadcast builds
        // the list. Otherwise a valid site list is shown at once, or refreshed if already built,
        // and without one the splash stays up until a broadcast arrives.
        if (mSearchMode) {
            if (!mListIsUpdated) showLoadingDialog("Loading Sites...", 30000);
        } else if (app.siteListIsValid) {
            if (!mListIsUpdated) { updateList(); }
            else if (mAdapter!=null) {mAdapter.notifyDataSetChanged();}

        } else {
            showSplash();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // The adapter's onFinish runs before the superclass teardown. When mJoinedClub is set, the
        // application's location listener is asked to fetch the site list again.
        if (mAdapter != null) mAdapter.onFinish();
        if (mJoinedClub) {
            TorvoNorApplicationClass app = (TorvoNorApplicationClass) getApplicationContext();
            app.locListener.getSitesList();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A search-mode instance closes with the right-slide transition, which mirrors the left
        // slide used in showSearchResults. Otherwise an open search panel is closed before normal
        // back handling applies.
        if (mSearchMode) {
            finish();
            overridePendingTransition(R.anim.right_trans_in, R.anim.right_trans_out);
        } else if (mSearchIsShown) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Below 300 metres the distance is shown in feet, for example 100 m / 0.3048 = 328.08, giving
     * "328 feet away". Otherwise dividing by 160 gives tenths of a mile: 1000 m becomes 6.25,
     * rounded to 6, giving "0.6 miles away". 500000 m becomes 312.5 miles, which is over 100 and
     * is rounded to "313 miles away". 2000000 m becomes 1250.0 miles, which is over 1000; divided
     * by 100 and rounded that is 13, giving "1.3K miles away".
     */
    public static String convertDist(int dist) {
        String s;
        if (dist < 300) {
            long distInFeet = Math.round(dist / 0.3048);
            s = String.valueOf(distInFeet) + " feet away";
        } else {

            long distInMilesx10 = Math.round(dist / 160.);

            double distInMiles = distInMilesx10 / 10.;
            if (distInMiles > 1000) {
                long kMilesx10 = Math.round(distInMiles / 100.);
                double kMiles = kMilesx10 / 10.;
                s = String.valueOf(kMiles) + "K miles away";
            } else if (distInMiles > 100) {
                s = String.valueOf(Math.round(distInMiles)) + " miles away";
            } else {
                s = String.valueOf(distInMiles) + " miles away";
            }
        }
        return s;
    }

    /**
     * Uses the same thresholds and arithmetic as convertDist but shorter suffixes, for example 100
     * m gives "328 ft" and 1000 m gives "0.6 miles".
     */
    public static String convertDistInstore(int dist) {
        String s;
        if (dist < 300) {
            long distInFeet = Math.round(dist / 0.3048);
            s = String.valueOf(distInFeet) + " ft";
        } else {

            long distInMilesx10 = Math.round(dist / 160.);

            double distInMiles = distInMilesx10 / 10.;
            if (distInMiles > 1000) {
                long kMilesx10 = Math.round(distInMiles / 100.);
                double kMiles = kMilesx10 / 10.;
                s = String.valueOf(kMiles) + "K miles";
            } else if (distInMiles > 100) {
                s = String.valueOf(Math.round(distInMiles)) + " miles";
            } else {
                s = String.valueOf(distInMiles) + " miles";
            }
        }
        return s;
    }

    /**
     * Records the category of every site in mCategories, even one filtered out, then adds a row
     * only when chosenCat is 0 or equals the site's category. Each row map carries display fields
     * under fixed keys, the BranchInfo itself and an intent for the details screen. Any exception
     * is printed and swallowed, so one bad site does not stop the caller from adding the rest.
     */
    protected void addSite(List<Map<String, Object>> data, BranchInfo site, int chosenCat) {
        try {
            mCategories.add(site.getIconInt());
            if (chosenCat==0 || chosenCat== site.getIconInt()) {
                Map<String, Object> siteToAdd = new HashMap<String, Object>();

                mDistList.add(site.getDistance());

                int categoryImage = R.drawable.big_icon_10;
                try {
                    // The icon is looked up by name through reflection on R.drawable, for example
                    // "big_icon_3". A name with no matching field keeps big_icon_10.
                    categoryImage = R.drawable.class.getField("big_icon_" + site.getIcon()).getInt(null);
                } catch (Exception e) {
                    // Unknown category, keeping the default icon
                }

                siteToAdd.put("BusinessID", site.getBusinessID());
                siteToAdd.put("spotIcon", categoryImage);
                siteToAdd.put("spotName", site.getBranchName());
                siteToAdd.put("spotAddress", site.getAddress());
                siteToAdd.put("spotDescription", site.getDesc());
                siteToAdd.put("spotReward", site.getJoinReward());
                siteToAdd.put("siteObject", site);

                Intent intent = activityIntentWithExtras(site);
                siteToAdd.put("intent", intent);
                data.add(siteToAdd);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an explicit intent that targets a component by package and class name strings rather
     * than by class object.
     */
    protected Intent activityIntent(String pkg, String componentName) {
        Intent result = new Intent();
        result.setClassName(pkg, componentName);
        return result;
    }


    /**
     * Targets the site details activity by name and passes the branch as a Parcelable under
     * "branchInfo", which is the same intent addSite stores for each row.
     */
    public static Intent activityIntentWithExtras(BranchInfo brInfo) {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        result.setClassName("com.torvonor.littlecaesars", "com.torvonor.littlecaesars.SiteNearbyDetailsActivity");
        bundle.putParcelable("branchInfo", brInfo);
        result.putExtras(bundle);
        return result;
    }

    // Loads a static map showing the branch and the current location, cached after the first load
    private void getNearestPlaceMap(BranchInfo brInfo, final ImageView targetView) {
        if (mNearestPlaceMap != null) {
            targetView.setImageBitmap(mNearestPlaceMap);
        } else {
            // Without a known location nothing is requested, and the view keeps whatever image it
            // already had.
            Location myLoc = appState.locListener.getLocation();
            if (myLoc != null) {
                String myLocStr = String.valueOf(myLoc.getLatitude()) + "," + String.valueOf(myLoc.getLongitude());
                String placeLoc = String.valueOf(brInfo.getBranchLat()) + "," + String.valueOf(brInfo.getBranchLong());
                // Subtracting 0.0003 degrees of latitude moves the map center slightly south of
                // the branch, so the branch marker sits above the middle of the image.
                String centerLoc = String.valueOf(brInfo.getBranchLat() - 0.0003) + ","
                        + String.valueOf(brInfo.getBranchLong());
                // The URL size comes straight from the view's layout params, so the view needs
                // fixed pixel width and height there rather than wrap or match constants.
                int mapHeight = targetView.getLayoutParams().height;
                int mapWidth = targetView.getLayoutParams().width;
                String mapSizeStr = String.valueOf(mapWidth) + "x" + String.valueOf(mapHeight);
                // The request draws two markers, one colored marker at the branch and one icon
                // marker at the user's position, and hides man-made landscape geometry through the
                // style parameter.
                final String urlStr = GOOGLE_MAP_BASE_URL + "&center=" + centerLoc + "&zoom=17&size="
                        + mapSizeStr + "&markers=color:0x77AAC3%7C" + placeLoc
                        + "&markers=icon:http://assets.example/general/location_marble_24.png%7C"
                        + myLocStr
                        + "&style=feature:landscape.man_made%7Celement:geometry%7Cvisibility:off&sensor=true&format=jpg&key=YOUR_MAPS_API_KEY";
                UtilFunctions.logIfDebug("AllSpotsList", "Map url: " + urlStr);
                // The download runs off the main thread, and only the setImageBitmap call is
                // posted back to the UI thread. The cached field is written from the worker
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        mNearestPlaceMap = UtilFunctions.loadImageFromURL(urlStr);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                targetView.setImageBitmap(mNearestPlaceMap);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Holds the distinct category numbers addSite has seen, whether or not each site passed the
     * filter.
     */
    private Set<Integer> mCategories = new HashSet<Integer>();

    private boolean mSearchIsShown = false;

    /**
     * Category passed to updateList by the location broadcast; hideSearchTitle checks whether it
     * is above 0 to restore the title and filter icon instead of the logo.
     */
    private int mSelectedCat = 0;

    /**
     * Slides the search panel down and fades in a darkening layer, both after a 250 ms offset. The
     * panel swallows its own touches so they do not reach the darkening layer, and touching that
     * layer closes the search. Builds fresh place and club-name adapters, then wires cancel and
     * search buttons: cancel first resets an open club-name list before closing the panel.
     */
    private void showSearch() {
        mSearchIsShown = true;
        final View searchView = findViewById(R.id.searchLayout);
        Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);

        // Moves from minus the panel's layout height to 0 in absolute pixels, so the panel starts
        // fully above its resting place.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -1.0f*searchView.getLayoutParams().height, Animation.ABSOLUTE, 0.0f);
        anim.setDuration(500);
        anim.setStartOffset(250);
        fadeAnim.setStartOffset(250);
        searchView.startAnimation(anim);

        // Visibility is set after the animation starts, but the view is drawn with the animation's
        // first frame, so the panel appears from above rather than jumping in.
        searchView.setVisibility(View.VISIBLE);

        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        View darkenView = findViewById(R.id.darkenLayout);
        darkenView.setVisibility(View.VISIBLE);
        darkenView.startAnimation(fadeAnim);
        darkenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSearch();
                return true;
            }
        });

        MyEditText searchPlaceEdit = (MyEditText)findViewById(R.id.searchPlaceEdit);
        ListView placesListView = (ListView)findViewById(R.id.searchPlacesList);
        // The place adapter gets the base context and false, while the club-name adapter gets this
        // activity and true.
        mPlacesAdapter = new SearchPlacesAdapter(placesListView, searchPlaceEdit, false, getBaseContext());

        MyEditText searchNameEdit = (MyEditText)findViewById(R.id.searchClubNameEdit);
        ListView nameListView = (ListView)findViewById(R.id.searchClubNameList);
        mClubNameAdapter = new SearchPlacesAdapter(nameListView, searchNameEdit, true, this);

        showSearchTitle();

        showCancelBtn( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClubNameAdapter.isShown()) { mClubNameAdapter.reset(); }
                else { hideSearch(); }
            }
        });

        findViewById(R.id.doSearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showSearchResults(0); }
        });
    }

    /**
     * Asks the location listener to search around the place adapter's location for the category,
     * then opens a new search-mode instance that waits for the resulting broadcast. It reads
     * mPlacesAdapter, which showSearch creates.
     */
    private void showSearchResults(int category) {
        appState.locListener.searchLocation(mPlacesAdapter.getLocation(), 0, category);
        Intent intent = new Intent(getBaseContext(), AllSpotsListAcitivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra("firstTime", false);
        intent.putExtra("showMenu", false);
        startActivity(intent);

        overridePendingTransition(R.anim.left_trans_in, R.anim.left_trans_out);
    }

    /**
     * Fades the logo out, hides the title and filter icon, shows the club-name field in the top
     * bar and hides the map button.
     */
    public void showSearchTitle() {
        ImageView logoIm = (ImageView)findViewById(R.id.topBarLogo);
        logoIm.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out));
        TextView titleView = (TextView)findViewById(R.id.topBarTitle);
        titleView.setVisibility(View.GONE);
        EditText searchTitleView = (EditText)findViewById(R.id.searchClubNameEdit);
        searchTitleView.setVisibility(View.VISIBLE);
        searchTitleView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in));

        ImageView filterIm = (ImageView)findViewById(R.id.searchFilterIm);
        filterIm.setVisibility(View.GONE);

        hideMapBtn();
    }

    /**
     * Reverses showSearchTitle. With a category selected it restores the title and filter icon,
     * otherwise it fades the logo back in, and it restores the search button's image and listener.
     */
    public void hideSearchTitle() {
        if (mSelectedCat > 0  ) {
            TextView titleView = (TextView)findViewById(R.id.topBarTitle);
            titleView.setVisibility(View.VISIBLE);
            ImageView filterIm = (ImageView)findViewById(R.id.searchFilterIm);
            filterIm.setVisibility(View.VISIBLE);
        } else {
            ImageView logoIm = (ImageView)findViewById(R.id.topBarLogo);
            logoIm.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in));
        }


        final EditText searchTitleView = (EditText)findViewById(R.id.searchClubNameEdit);
        Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        // The field is hidden only in onAnimationEnd, so it stays visible while it fades; hiding
        // it first would cut the fade off.
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchTitleView.setVisibility(View.GONE);

            }
        });
        searchTitleView.startAnimation(fadeAnim);

        showMapBtn();
        setTopRightBtnImage(R.drawable.torvonor_header_search);

        setTopRightBtnListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) { showSearch(); }
        });
    }

    /**
     * Hides the keyboard before sliding the panel back up by its own height. When the slide ends
     * it resets both adapters, hides the panel, fades the darkening layer and removes its touch
     * listener, then restores the top bar.
     */
    private void hideSearch() {
        mSearchIsShown = false;
        final View searchView = findViewById(R.id.searchLayout);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        final Animation fadeAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        // The darkening layer is never set to GONE here, so fillAfter keeps it at the fade's end
        // state instead of popping back to opaque.
        fadeAnim.setFillAfter(true);

        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -1.0f*searchView.getLayoutParams().height);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPlacesAdapter.reset();
                mClubNameAdapter.reset();

                searchView.setVisibility(View.GONE);
                findViewById(R.id.darkenLayout).startAnimation(fadeAnim);
                findViewById(R.id.darkenLayout).setOnTouchListener(null);
                hideSearchTitle();
            }
        });
        searchView.startAnimation(anim);
    }

    /**
     * Six fixed filter items: CAT_NUMS maps a grid position to a site category number, and
     * position 0 is 0, which addSite treats as all categories. CAT_TXTS holds the matching header
     * titles, empty for position 0.
     */
    public class CategoryAdapter extends BaseAdapter {

        private final int[] CAT_NUMS = {0, 3, 14, 2, 17, 4};

        private final String[] CAT_TXTS = {"", "Food & Drink", "Services", "Retail", "Health & Beauty", "Entertainment"};

        public int getCount() {
            return CAT_NUMS.length;
        }

        /**
         * Returns null because the grid is driven only through getView and getItemId.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new item view on every call and ignores convertView. The item stacks a border
         * that starts GONE, the category image "places_filter_" plus the position, and a pressed
         * overlay sized to that image's intrinsic size, all centered.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            UtilFunctions.logIfDebug("AllSpotsList", "CategoryAdapter getting view, position: " + position);

            RelativeLayout.LayoutParams lp;

            RelativeLayout itemLayout = new RelativeLayout(getBaseContext());

            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            ImageView selectedImBorder = new ImageView(getBaseContext());
            selectedImBorder.setImageResource(R.drawable.places_filter_selected_border);
            itemLayout.addView(selectedImBorder, lp);

            ImageView catImage = new ImageView(getBaseContext());
            int catImageID = 0;
            try {
                catImageID = (R.drawable.class.getField("places_filter_"+String.valueOf(position)).getInt(null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Drawable catDrawable = getResources().getDrawable(catImageID);
            catImage.setImageDrawable(catDrawable);
            itemLayout.addView(catImage, lp);

            final ImageView selectedIm = new ImageView(getBaseContext());
            selectedIm.setImageResource(R.drawable.places_filter_selected);
            selectedIm.setVisibility(View.INVISIBLE);

            selectedImBorder.setVisibility(View.GONE);

            // Show the highlight while the item is pressed
            itemLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    UtilFunctions.logIfDebug("AllSpotsList", "onTouch event: " + motionEvent.getAction());
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        selectedIm.setVisibility(View.VISIBLE);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        selectedIm.setVisibility(View.INVISIBLE);
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires after the highlight toggles.
                    return false;
                }
            });

            // The overlay's view id is the grid position.
            selectedIm.setId(position);
            selectedIm.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams lpSelected = new RelativeLayout.LayoutParams(
                    catDrawable.getIntrinsicWidth(),
                    catDrawable.getIntrinsicHeight()
            );
            lpSelected.addRule(RelativeLayout.CENTER_IN_PARENT);
            itemLayout.addView(selectedIm, lpSelected);

            // Uses CAT_NUMS to turn the position into a category, for example position 1 starts a
            // search for category 3.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilFunctions.logIfDebug("AllSpotsList", "clicked position: " + position);
                    showSearchResults(CAT_NUMS[position]);
                }
            });

            return itemLayout;
        }

        /**
         * Position 0 clears the title and hides the filter icon. Any other position sets the title
         * from CAT_TXTS and looks up the header icon by category number, for example position 2
         * gives "Services" and "torvonor_header_filter_14".
         */
        private void setCatHeaderDisplay(int pos) {
            int catNum = CAT_NUMS[pos];
            ImageView filterIm = (ImageView) findViewById(R.id.searchFilterIm);
            if (pos == 0) {
                clearTopBarTitle();
                filterIm.setVisibility(View.GONE);
            } else {
                setTopBarTitle(CAT_TXTS[pos]);
                filterIm.setVisibility(View.VISIBLE);
                try {
                    int filterImageID = (R.drawable.class.getField("torvonor_header_filter_" + String.valueOf(catNum)).getInt(null));
                    filterIm.setImageResource(filterImageID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * A pair of callbacks, one for folding and one for unfolding.
     */
    private interface UnfoldListener {
    	void onFold();
    	void onUnfold();
    }
}
