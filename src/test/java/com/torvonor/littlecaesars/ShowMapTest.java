/*
 * Checks `ShowMapActivity` in each way it is opened: from a nearby row's map button, from in-store
 * with a `BranchInfo` extra, and from the map buttons of the nearby and clubs tabs. `map()` takes
 * the `GoogleMap` from the `SupportMapFragment` with id `map`. The test reads its markers and
 * camera and clicks them directly. A click on a marker's info window must start `InstoreMain` and
 * set the app's in-store branch to that marker's branch.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 17: the map of one branch, of all nearby sites and of my clubs' branches. */
@RunWith(AppTestRunner.class)
public class ShowMapTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	static GoogleMap map(FragmentActivity screen) {
		// Uses the synchronous `getMap`, so the map's markers can be read right after `setup()`.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Titles come in `getMarkers` order, so `indexOf` on a title picks the matching `Marker`.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			titles.add(m.getTitle());
		return titles;
	}

	/** The user taps the marker, then its info window: the branch opens in-store. */
	private static void openFromInfoWindow(GoogleMap map, Marker marker, String branchId) {
		// The marker is clicked before its info window, in the order a user taps them.
		map.clickMarker(marker);
		map.clickInfoWindow(marker);
		// Reading the started activity consumes it, so each call checks only the launch its click
		// caused.
		assertEquals(InstoreMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(branchId, app().instoreBranchInfo.getBranchID());
	}

	@Test
	public void branchMapFromListRowOpensInStoreFromItsInfoWindow() throws Exception {
		AllSpotsListAcitivity nearby = Tabs.open(R.id.nearby_image, AllSpotsListAcitivity.class);
		final ListView list = (ListView) nearby.findViewById(android.R.id.list);
		// Needs at least two rows because the map button of row 1 is tapped.
		TestSupport.waitFor("rows", () -> list.getChildCount() >= 2);
		tap(list.getChildAt(1).findViewById(R.id.openMap));

		ShowMapActivity screen = TestSupport.follow(ShowMapActivity.class).get();
		GoogleMap map = map(screen);
		// A single-branch map has one marker, with its info window open and the camera on the
		// branch at zoom 16.
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Pixel Arcade Bar - 7th Ave", marker.getTitle());
		assertTrue(marker.isInfoWindowShown());
		assertEquals(40.76205, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(16, map.getCameraPosition().zoom, 0);
		assertEquals("Pixel Arcade Bar - 7th Ave", ((TextView) screen.findViewById(R.id.topBarTitle)).getText().toString());

		map.clickInfoWindow(marker);
		assertEquals(InstoreMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("201", app().instoreBranchInfo.getBranchID());
		// Opening the branch from the info window also finishes the map screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void instoreMapShowsBranchInItsClubColour() throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		param.put("lat", "40.759211");
		param.put("long", "-73.984638");
		param.put("prefix", "pixel");
		// The first search result near the user's position becomes the branch, just as the
		// in-store screen would pass it.
		BranchInfo branch = new BranchInfo(JSONHelper.callFunction("businessNamePrefixByDistanceSearch", param)
				.getJSONArray("results").getJSONObject(0), true);
		// as InstoreMain opens it
		Intent intent = new Intent(TestSupport.context(), ShowMapActivity.class).putExtra(ShowMapActivity.EXTRA_BRANCH_INFO, branch)
				.putExtra("firstTime", false).putExtra("fromInstore", true);
		ShowMapActivity screen = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();

		// 0xff6a1b9a is the club colour #6a1b9a with full alpha, painted on the top bar.
		assertEquals(0xff6a1b9a, ((ColorDrawable) screen.findViewById(R.id.topBarLayout).getBackground()).getColor());
		assertEquals("Pixel Arcade Bar - 7th Ave", ((TextView) screen.findViewById(R.id.spotNameTxt)).getText().toString());
		assertEquals("Pixel Arcade Bar - 7th Ave", map(screen).getMarkers().get(0).getTitle());
		tap(screen.findViewById(R.id.exitBtn));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mapsOfAllNearbySitesAndOfMyClubsBranches() throws Exception {
		// Memberships are loaded first because the clubs map below depends on them.
		new GetMembershipsThread(app()).start(); // as the home screen does
		AllSpotsListAcitivity nearby = Tabs.open(R.id.nearby_image, AllSpotsListAcitivity.class);
		// Both validity flags must be set before the map button is tapped, or the maps could open
		// on partial data.
		TestSupport.waitFor("sites", () -> app().siteListIsValid && app().membershipsIsValid);
		tap(nearby.findViewById(R.id.mapBtn));

		GoogleMap all = map(TestSupport.follow(ShowMapActivity.class).get());
		// The nearby map holds all 8 sites, shows the user's location and centres on the user at
		// latitude 40.759211.
		assertEquals(8, all.getMarkers().size());
		assertTrue(all.isMyLocationEnabled());
		assertEquals(40.759211, all.getCameraPosition().target.latitude, 1e-6);
		openFromInfoWindow(all, all.getMarkers().get(titles(all).indexOf("Glow Day Spa - Midtown")), "501");

		MembershipsListActivity clubs = Tabs.open(R.id.clubs_image, MembershipsListActivity.class);
		tap(clubs.findViewById(R.id.mapBtn));
		GoogleMap mine = map(TestSupport.follow(ShowMapActivity.class).get());
		List<String> titles = titles(mine);
		// The clubs map shows only the 3 branches of the user's clubs; opening one from its info
		// window selects branch 102.
		assertEquals(3, titles.size());
		assertTrue(titles.contains("Corner Slice Pizza - Bryant Park"));
		openFromInfoWindow(mine, mine.getMarkers().get(titles.indexOf("Corner Slice Pizza - Bryant Park")), "102");
	}
}
