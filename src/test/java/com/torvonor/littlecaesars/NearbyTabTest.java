/*
 * Drives the Nearby tab's list screen under Robolectric. Each test starts signed in and ends by
 * restoring the plain seed. Screens are opened through the tab bar with Tabs.open, or by stepping
 * an ActivityController through its lifecycle by hand where a test must act between steps.
 * Background loads fill the views later, so the tests poll with TestSupport.waitFor rather than
 * asserting at once. The helpers read a row's text, sample the alpha an animation leaves behind,
 * and wait for a minimum number of list rows; openSearch adds the search button for the last two
 * tests.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 15 and 16: the Nearby tab's paged list, its nearest card, joining from a row, and search. */
@RunWith(AppTestRunner.class)
public class NearbyTabTest {
	@Before
	public void setUp() {
		// Gives every test a stored session before any screen is built.
		TestSupport.signedInStart();
	}

	@After
	public void tearDown() {
		// JUnit runs @After even when a test fails, so a seed enlarged by seedWithMoreBranches is
		// reset before the next test.
		Tabs.plainSeed();
	}

	private static String text(View row, int id) {
		// The id must name a TextView inside row; any other view fails the test with a
		// ClassCastException, and a missing one with a NullPointerException.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The alpha a view is left at when its fill-after animation has run. */
	private static float alphaLeftBy(Animation a) {
		Transformation t = new Transformation();
		// Pinning the start to 0 turns getDuration() into an elapsed time, so the sample falls on
		// the last frame whatever the clock reads; a fade from 0 to 1 yields 1.
		a.setStartTime(0);
		a.getTransformation(a.getDuration(), t);
		return t.getAlpha();
	}

	private static ListView listWithRows(AllSpotsListAcitivity screen, final int rows) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Uses >= because the list may lay out more rows than the caller needs; the count is also
		// folded into the wait's description.
		TestSupport.waitFor(rows + " rows", () -> list.getChildCount() >= rows);
		return list;
	}

	@Test
	public void nearbyTabShowsNearestCardAndJoinsClubFromRow() throws Exception {
		AllSpotsListAcitivity nearby = Tabs.open(R.id.nearby_image, AllSpotsListAcitivity.class);
		// Two rows: the nearest card at position 0 and one ordinary site row.
		ListView list = listWithRows(nearby, 2);

		// Branch 101 is 35 m away: the nearest card, with the map of the stand-in
		View nearest = list.getChildAt(0);
		assertEquals("Corner Slice Pizza - Times Square", text(nearest, R.id.SpotName));
		final ImageView map = (ImageView) nearest.findViewById(R.id.nearestSiteMap);
		// The map image arrives asynchronously, so the test waits for a drawable instead of
		// checking it straight away.
		TestSupport.waitFor("static map", () -> map.getDrawable() != null);

		// Final so that the waitFor lambdas below can read it.
		final View row = list.getChildAt(1);
		assertEquals("Pixel Arcade Bar - 7th Ave", text(row, R.id.SpotName));
		assertEquals("Join us and receive", text(row, R.id.joinTxt));
		assertEquals("10 free game tokens", text(row, R.id.joinRewardTxt));
		assertEquals(View.VISIBLE, row.findViewById(R.id.joinPlusIm).getVisibility());

		row.findViewById(R.id.joinBtn).performClick();
		// Both conditions must hold together: the membership stored under key "2" and the ribbon
		// shown on the same row.
		TestSupport.waitFor("joined and shown", () -> app().memberships.containsKey("2")
				&& row.findViewById(R.id.isMemberRibbon).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row.findViewById(R.id.joinPlusIm).getVisibility());
		// after the unfold, the progress and the fold the button shows again
		TestSupport.waitFor("progress done", () -> row.findViewById(R.id.loadingLayout).getAnimation() != null);
		// A delta of 0 demands that the button's animation ends at exactly full opacity.
		assertEquals(1f, alphaLeftBy(row.findViewById(R.id.joinBtn).getAnimation()), 0f);
		assertEquals("Open to redeem your token", text(row, R.id.joinTxt));

		// The member's button now opens the club, as the nearest card's does
		row.findViewById(R.id.joinBtn).performClick();
		// A member's join button now starts InstoreMain and sets instoreBranchInfo to 201; the
		// nearest card's button then switches it to 101, so both routes write the same field.
		assertEquals(InstoreMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("201", app().instoreBranchInfo.getBranchID());
		tap(nearest.findViewById(R.id.nearestOpenAppBtn));
		assertEquals("101", app().instoreBranchInfo.getBranchID());
	}

	@Test
	public void theSplashLoadingAnimationStopsWhenTheListShows() throws Exception {
		// Only create() runs here: the hierarchy listener has to be in place before start and
		// resume add the splash, which Tabs.open would not allow.
		ActivityController<AllSpotsListAcitivity> nearby = Robolectric.buildActivity(AllSpotsListAcitivity.class,
				Tabs.tabIntent(AllSpotsListAcitivity.class, 1)).create();
		// A one-element array, so that the anonymous listener can write to it.
		final ImageView[] loading = new ImageView[1]; // the splash's loading image, when it shows
		((ViewGroup) nearby.get().findViewById(android.R.id.content)).setOnHierarchyChangeListener(
				new ViewGroup.OnHierarchyChangeListener() {
					public void onChildViewAdded(View parent, View child) {
						// Keeps the first child that holds loadingIm; a child without it leaves
						// the slot null, so the next child is tried.
						if (loading[0] == null)
							loading[0] = (ImageView) child.findViewById(R.id.loadingIm);
					}

					public void onChildViewRemoved(View parent, View child) {
					}
				});
		nearby.start().resume().visible();
		listWithRows(nearby.get(), 2);
		// If the splash never appeared, loading[0] is still null and this line throws.
		Drawable frame = loading[0].getDrawable();
		TestSupport.passAppTime(200);
		// The same Drawable instance after 200 ms of app time means the loading frame stopped
		// advancing once the list was shown.
		assertSame(frame, loading[0].getDrawable());
	}

	@Test
	public void nearbyListLoadsNextPageAtItsEnd() throws Exception {
		Tabs.seedWithMoreBranches(4);
		AllSpotsListAcitivity nearby = Tabs.open(R.id.nearby_image, AllSpotsListAcitivity.class);
		final ListView list = listWithRows(nearby, 2);
		// The first page holds 10 sites; the adapter's 11th item, at position 10, is the loading
		// row.
		assertEquals(10, app().allSites.size());
		assertEquals(11, list.getAdapter().getCount());

		// Bringing position 10 into view is what triggers the request for the next page.
		Tabs.scrollTo(list, 10); // the loading row asks for page 1
		// 12 sites give 13 items: the adapter still ends with a loading row.
		TestSupport.waitFor("second page", () -> app().allSites.size() == 12 && list.getAdapter().getCount() == 13);
		Tabs.scrollTo(list, 11);
		// getChildAt counts from the first visible row, so 11 minus getFirstVisiblePosition turns
		// adapter position 11 into a child index; with 5 visible first, that is child 6.
		assertEquals("Glow Day Spa - Far 4", text(list.getChildAt(11 - list.getFirstVisiblePosition()), R.id.SpotName));
	}

	@Test
	public void backOnATabReachedAgainStopsLocationServices() throws Exception {
		ActivityController<AllSpotsListAcitivity> nearby = Robolectric.buildActivity(AllSpotsListAcitivity.class,
				Tabs.tabIntent(AllSpotsListAcitivity.class, 1)).setup();
		tap(nearby.get().findViewById(R.id.clubs_image));
		ActivityController<MembershipsListActivity> clubs = Robolectric.buildActivity(MembershipsListActivity.class,
				TestSupport.next());
		// Nearby is paused and stopped before clubs is set up, in the order a device uses.
		nearby.pause().stop();
		clubs.setup();
		tap(clubs.get().findViewById(R.id.nearby_image)); // back to Nearby, brought to the front
		clubs.pause().stop();
		// newIntent followed by restart mimics an existing activity brought back to the front;
		// locManager must exist again afterwards.
		nearby.newIntent(TestSupport.next()).restart().start().resume();
		assertNotNull(app().locManager);

		nearby.get().onBackPressed();
		// Idling the main looper runs the work that the back press posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nearby.get().isFinishing());
		nearby.pause().stop().destroy();
		// locManager is cleared only once the activity has been destroyed, not on the back press
		// itself.
		assertNull(app().locManager);
	}

	private static AllSpotsListAcitivity openSearch() throws Exception {
		AllSpotsListAcitivity nearby = Tabs.open(R.id.nearby_image, AllSpotsListAcitivity.class);
		// One row is enough to know that the list has loaded before the search panel is opened.
		listWithRows(nearby, 1);
		tap(nearby.findViewById(R.id.searchBtn));
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.searchLayout).getVisibility());
		return nearby;
	}

	@Test
	public void searchByPlaceListsSitesAroundTheChosenAddress() throws Exception {
		AllSpotsListAcitivity nearby = openSearch();
		((TextView) nearby.findViewById(R.id.searchPlaceEdit)).setText("Rockefeller Plaza");
		final ListView places = (ListView) nearby.findViewById(R.id.searchPlacesList);
		TestSupport.waitFor("geocoded", () -> places.getAdapter().getCount() == 2);
		// Builds the row for position 1 straight from the adapter, without waiting for the list to
		// lay it out.
		View place = places.getAdapter().getView(1, null, places);
		assertEquals("45 Rockefeller Plaza, New York, NY 10111", text(place, R.id.placeName));
		place.performClick();
		nearby.findViewById(R.id.doSearchBtn).performClick();

		// follow takes the activity that doSearchBtn started.
		AllSpotsListAcitivity results = TestSupport.follow(AllSpotsListAcitivity.class).get();
		ListView list = listWithRows(results, 2);
		assertEquals("Search Results", text(results.getWindow().getDecorView(), R.id.topBarTitle));
		assertEquals("Page Turner Books - Rockefeller Center", text(list.getChildAt(0), R.id.SpotName));
		assertEquals("Glow Day Spa - Midtown", text(list.getChildAt(1), R.id.SpotName));

		// the searched place does not move the member: LocateMe still finds them at the phone's own
		// point (the fallback, 30 m from branch 101), not at the Rockefeller Center branch
		Map<String, String> p = new HashMap<String, String>();
		p.put("Session", TestSupport.SEED_SESSION);
		JSONArray located = JSONHelper.callFunction("LocateMe", p).getJSONArray("locations");
		// Reads the last entry of the locations array returned by LocateMe.
		assertEquals("101", located.getJSONObject(located.length() - 1).getString("BranchID"));
	}

	@Test
	public void categoryGridShowsOnlyThatCategoryAndBackLeavesResults() throws Exception {
		AllSpotsListAcitivity nearby = openSearch();
		final GridView grid = (GridView) nearby.findViewById(R.id.gridview);
		// Six category cells must be laid out before position 3 can be clicked.
		TestSupport.waitFor("category grid", () -> grid.getChildCount() == 6);
		grid.getChildAt(3).performClick(); // Retail: the bookshop's two branches

		AllSpotsListAcitivity results = TestSupport.follow(AllSpotsListAcitivity.class).get();
		ListView list = listWithRows(results, 2);
		assertEquals(2, app().searchResultSites.size());
		assertEquals("Page Turner Books - 42nd St", text(list.getChildAt(0), R.id.SpotName));
		assertEquals("Page Turner Books - Rockefeller Center", text(list.getChildAt(1), R.id.SpotName));

		results.onBackPressed();
		assertTrue(results.isFinishing());
		// Back on the results screen finishes only that screen; the Nearby screen underneath stays
		// open.
		assertTrue(!nearby.isFinishing());
	}
}
