package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the current fix and loads the branches around it from the server ("nearbySites", 10 a
 * page, nearest first): the nearby pages (allSites, mapSites), the search results and the
 * "are you here" lists. Requests run one after another on one worker thread, so the pages arrive
 * in the order asked; each result is put into the application on the main thread and followed by
 * its broadcast. Until the first fix the lists are loaded around the fallback point (isInNY).
 */
public class TorvoNorLocationListener implements LocationListener {
	/** The fallback point, the one getCurrentLocation uses. */
	private static final double DEFAULT_LATITUDE = 40.759211;
	private static final double DEFAULT_LONGITUDE = -73.984638;
	/** Sites per page of nearbySites; a shorter page is the last one. */
	public static final int PAGE_SIZE = 10;

	private TorvoNorApplicationClass appState;
	private volatile Location mLocation;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ThreadPoolExecutor mWorker;

	/** The last nearby/search page was short or failed: later pages are not asked for. */
	private boolean mSitesComplete = false;
	private boolean mSearchComplete = false;

	/** The last "are you here" sites, nearest first. */
	private ArrayList<BranchInfo> mRUHereAll = new ArrayList<BranchInfo>();

	public TorvoNorLocationListener(TorvoNorApplicationClass app, Location lastLocation) {
		appState = app;
		mLocation = lastLocation;
		appState.currentLoc = lastLocation;
		appState.isInNY = (lastLocation == null);
		// The nearby list waits for its first page (AllSpotsListAcitivity shows its splash).
		appState.siteListIsValid = false;

		mWorker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "TorvoNorLocationListener");
						t.setDaemon(true);
						return t;
					}
				});
		mWorker.allowCoreThreadTimeOut(true);

		// The cards of the "are you here" screen follow the memberships.
		appState.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (appState.ruHereSitesValid) {
					setRUHereLists();
					appState.sendBroadcast(new Intent(TorvoNorApplicationClass.RU_HERE_UPDATE));
				}
			}
		}, new IntentFilter(TorvoNorApplicationClass.MEMBERSHIPS_UPDATE));

		loadLists();
	}

	private void loadLists() {
		getSitesList();
		getRUHereSitesList();
	}

	/**
	 * The current fix; the fallback point while there is none.
	 */
	public Location getLocation() {
		Location loc = mLocation;
		if (loc == null) {
			loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(DEFAULT_LATITUDE);
			loc.setLongitude(DEFAULT_LONGITUDE);
		}
		return loc;
	}

	public boolean didAquireSomeLocation() {
		return mLocation != null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		boolean firstFix = (mLocation == null);
		mLocation = location;
		appState.currentLoc = location;
		UtilFunctions.logIfDebug("TorvoNorLocationListener", "location changed: " + location);
		if (firstFix) {
			// The lists loaded around the fallback point are replaced by the ones around the fix.
			appState.isInNY = false;
			loadLists();
		} else if (!appState.siteListIsValid) {
			// No valid first page yet (it failed): asked for again.
			getSitesList();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		UtilFunctions.logIfDebug("TorvoNorLocationListener", "provider disabled: " + provider);
		// Posted, so that the calls for both providers give one broadcast.
		mMainHandler.removeCallbacks(mSendLocationDisabled);
		mMainHandler.post(mSendLocationDisabled);
	}

	private Runnable mSendLocationDisabled = new Runnable() {
		@Override
		public void run() {
			LocationManager lm = (LocationManager) appState.getSystemService(Context.LOCATION_SERVICE);
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				appState.sendBroadcast(new Intent(TorvoNorApplicationClass.LOCATION_DISABLED));
			}
		}
	};

	/**
	 * Reloads the nearby list from its first page.
	 */
	public void getSitesList() {
		getSitesList(0);
	}

	/**
	 * Page 0 replaces allSites and mapSites (and sets nearestSiteID) and makes the list valid; a
	 * later page is appended. Sends locationUpdate when the answer is in, also when it failed.
	 */
	public void getSitesList(final int page) {
		if (page == 0) {
			mSitesComplete = false;
		} else if (mSitesComplete) {
			UtilFunctions.logIfDebug("TorvoNorLocationListener", "no more sites after page " + (page - 1));
			return;
		}
		final Location loc = getLocation();
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BranchInfo> sites = fetchSites(loc, page, 0, false);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (sites != null) {
							putYelpURLs(sites);
							appState.setAllSites(sites, page == 0);
							appState.setMapSites(new ArrayList<BranchInfo>(sites), page == 0);
							if (page == 0) {
								appState.nearestSiteID = sites.isEmpty() ? "" : sites.get(0).getBranchID();
							}
						}
						if (sites == null || sites.size() < PAGE_SIZE) {
							mSitesComplete = true;
						}
						if (page == 0 && sites != null) {
							appState.siteListIsValid = true;
						}
						appState.sendBroadcast(new Intent(TorvoNorApplicationClass.LOCATION_UPDATE));
					}
				});
			}
		});
	}

	/**
	 * Page 0 starts a search around loc (the current location when null) in the category and
	 * replaces searchResultSites; a later page continues the stored search and is appended.
	 * Sends locationUpdate when the answer is in, also when it failed.
	 */
	public void searchLocation(Location loc, final int page, int category) {
		if (page == 0) {
			appState.currentSearchLocation = (loc != null) ? loc : getLocation();
			appState.currentSearchCat = category;
			mSearchComplete = false;
		} else if (mSearchComplete) {
			UtilFunctions.logIfDebug("TorvoNorLocationListener", "no more search results after page " + (page - 1));
			return;
		}
		final Location searchLoc = (appState.currentSearchLocation != null) ? appState.currentSearchLocation : getLocation();
		final int searchCat = appState.currentSearchCat;
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BranchInfo> sites = fetchSites(searchLoc, page, searchCat, true);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (sites != null) {
							putYelpURLs(sites);
						}
						if (page == 0 || appState.searchResultSites == null) {
							appState.setSearchResultSites(sites != null ? sites : new ArrayList<BranchInfo>(), true);
						} else if (sites != null) {
							appState.setSearchResultSites(sites, false);
						}
						if (sites == null || sites.size() < PAGE_SIZE) {
							mSearchComplete = true;
						}
						appState.sendBroadcast(new Intent(TorvoNorApplicationClass.LOCATION_UPDATE));
					}
				});
			}
		});
	}

	/**
	 * Loads the first page around the current location into ruHereSites / ruHereSitesOdd, builds
	 * ruHereCards from the memberships, then sets ruHereSitesValid and sends ruHereUpdate. May be
	 * called from any thread.
	 */
	public void getRUHereSitesList() {
		final Location loc = getLocation();
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BranchInfo> sites = fetchSites(loc, 0, 0, false);
				if (sites == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						putYelpURLs(sites);
						mRUHereAll = sites;
						setRUHereLists();
						appState.ruHereSitesValid = true;
						appState.sendBroadcast(new Intent(TorvoNorApplicationClass.RU_HERE_UPDATE));
					}
				});
			}
		});
	}

	/**
	 * On the main thread. The cards are the memberships (GetMembershipsThread puts their cover
	 * under the business id, which the card rows read). The sites at odd places fill the right
	 * column when there are no cards; the left column then shows the even ones, otherwise all.
	 */
	private void setRUHereLists() {
		ArrayList<MembershipInfo> cards = new ArrayList<MembershipInfo>();
		for (JSONObject card : appState.memberships.values()) {
			try {
				cards.add(new MembershipInfo(card));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ArrayList<BranchInfo> even = new ArrayList<BranchInfo>();
		ArrayList<BranchInfo> odd = new ArrayList<BranchInfo>();
		for (int i = 0; i < mRUHereAll.size(); i++) {
			(i % 2 == 0 ? even : odd).add(mRUHereAll.get(i));
		}
		appState.ruHereCards = cards;
		appState.ruHereSites = cards.isEmpty() ? even : new ArrayList<BranchInfo>(mRUHereAll);
		appState.ruHereSitesOdd = odd;
	}

	private void putYelpURLs(ArrayList<BranchInfo> sites) {
		for (BranchInfo site : sites) {
			String cover = site.getCoverPicUrl();
			if (cover != null && cover.length() > 0) {
				appState.putYelpURL(site.getBranchID(), cover);
			}
		}
	}

	/**
	 * On the worker thread. Returns the sites of the page, or null when the call failed; an
	 * unknown session ("2") also sends wrongSession. search=1 tells the server the point is one
	 * searched around, not where the member is.
	 */
	private ArrayList<BranchInfo> fetchSites(Location loc, int page, int category, boolean search) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("Session", appState.Session);
		param.put("lat", String.valueOf(loc.getLatitude()));
		param.put("long", String.valueOf(loc.getLongitude()));
		param.put("page", String.valueOf(page));
		param.put("category", String.valueOf(category));
		param.put("search", search ? "1" : "0");

		JSONObject result = JSONHelper.callFunction("nearbySites", param);
		String err = result.optString("ERR");
		UtilFunctions.logIfDebug("TorvoNorLocationListener", "nearbySites page " + page + " returned ERR = " + err);
		if (err.equals("2")) {
			appState.sendBroadcast(new Intent(TorvoNorApplicationClass.WRONG_SESSION));
			return null;
		}
		JSONArray sitesJson = result.optJSONArray("sites");
		if (!err.equals("0") || sitesJson == null) {
			return null;
		}

		ArrayList<BranchInfo> sites = new ArrayList<BranchInfo>();
		for (int i = 0; i < sitesJson.length(); i++) {
			// A site that cannot be read is left out.
			try {
				JSONObject siteJson = sitesJson.getJSONObject(i);
				BranchInfo site = new BranchInfo(siteJson);
				site.setContent(siteJson);
				sites.add(site);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sites;
	}
}
