/*
 * Tests the home screen AreYouHereActivity against the backend stub. Last-known GPS fixes are set
 * on the shadow LocationManager before home() builds the screen, and the tests wait on the app's
 * ruHere lists and membership flags, which are filled in the background. The tests check that its
 * two ListViews scroll together, that the search list matches names, that a located branch brings
 * up the spotted popup, and that turning off both providers brings up the settings dialog. One
 * test builds a BranchInfo straight from a LocateMe reply. assertInStore checks that InstoreMain
 * was started for the expected branch name.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The home screen ("Are you here?"), its club-name search, the spotted popup and location off. */
@RunWith(AppTestRunner.class)
public class HomeTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	/**
	 * A GPS fix at the given point, timed now as a fresh one.
	 */
	static Location at(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	static LocationManager lm() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static AreYouHereActivity home() {
		// firstTime false and showMenu true give the home as it opens from the menu, not on first
		// launch.
		Intent i = new Intent(app(), AreYouHereActivity.class).putExtra("firstTime", false).putExtra("showMenu", true);
		return Robolectric.buildActivity(AreYouHereActivity.class, i).setup().get();
	}

	private static int offset(ListView list, int rowHeight) {
		// Scroll offset in pixels for equal-height rows: first visible position 3, rows of 200 and
		// a first child at top -50 give 3 × 200 + 50 = 650.
		return list.getFirstVisiblePosition() * rowHeight - list.getChildAt(0).getTop();
	}

	/**
	 * Drags vertically at x 100 in ten moves, idling after each so the list handles it before the
	 * next; no lift is sent.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void assertInStore(String branchName) {
		// The in-store screen is started from the app context, so it is read from the app's
		// shadow.
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(InstoreMain.class.getName(), started.getComponent().getClassName());
		assertEquals(branchName, app().instoreBranchInfo.getBranchName());
	}

	@Test
	public void areYouHereListsScrollTogetherShowCoversAndOpenABranchInStore() throws Exception {
		// The fix is at branch 101 of the member's club.
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.759211, -73.984638));
		AreYouHereActivity a = home();
		// Sites and cards are loaded separately, so both are awaited.
		waitFor("both lists", () -> app().ruHereSitesValid && app().ruHereCards.size() > 0);
		assertEquals("101", app().ruHereSites.get(0).getBranchID());
		assertTrue(app().ruHereSitesOdd.size() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.areYouHereMyClubsTxt).getVisibility());
		ListView list1 = (ListView) a.findViewById(R.id.list1), list2 = (ListView) a.findViewById(R.id.list2);

		// the right column: my club's card with its main branch's cover picture
		View card = list2.getChildAt(0);
		assertEquals("Corner Slice Pizza", ((TextView) card.findViewById(R.id.siteNameTxt)).getText().toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.gradImage).getVisibility());
		// The cover is downloaded after the row is drawn.
		waitFor("card cover", () -> ((ImageView) card.findViewById(R.id.coverImage)).getDrawable() != null);

		// dragging the right list moves the left one 2.5 times as far
		drag(list2, list2.getHeight() * 0.9f, list2.getHeight() * 0.1f);
		shadowOf(Looper.getMainLooper()).idle();
		int right = offset(list2, list2.getChildAt(0).getHeight()), left = offset(list1, list1.getChildAt(0).getHeight());
		assertTrue("right list moved: " + right, right > 100);
		// The left list moves 2.5 times as far, within 3 px; a right offset of 200 gives a left
		// offset of 500.
		assertEquals(right * 2.5, left, 3);

		// a nearby site's button opens that branch in-store
		View site = list1.getChildAt(1);
		String name = ((TextView) site.findViewById(R.id.siteNameTxt)).getText().toString();
		// The row's button, not the row itself, opens the branch.
		site.findViewById(R.id.btn).performClick();
		assertInStore(name);
		// The home finishes once the branch is opened in-store.
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutCardsTheRightListShowsTheOtherHalfOfTheSites() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("Session", TestSupport.SEED_SESSION);
		p.put("brid", "1");
		// Leaving brand 1 through the backend leaves the user with no cards; an ERR of "0" marks
		// success.
		assertEquals("0", JSONHelper.callFunction("leaveUserFromBrand", p).optString("ERR"));
		AreYouHereActivity a = home();
		// The membership flag is awaited too, since the empty card list is only final once
		// memberships are loaded.
		waitFor("lists", () -> app().ruHereSitesValid && app().membershipsIsValid);
		assertEquals(0, app().ruHereCards.size());
		assertEquals(View.GONE, a.findViewById(R.id.areYouHereMyClubsTxt).getVisibility());
		ListView list1 = (ListView) a.findViewById(R.id.list1), list2 = (ListView) a.findViewById(R.id.list2);
		// nearest first, alternating between the columns
		assertEquals("Corner Slice Pizza - Times Square", rowName(list1, 0));
		assertEquals("Pixel Arcade Bar - 7th Ave", rowName(list2, 0));
		assertEquals("Fixit Phone Repair - W 44th St", rowName(list1, 1));
	}

	private static String rowName(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.siteNameTxt)).getText().toString();
	}

	@Test
	public void searchByClubNameOpensTheClubInStore() throws Exception {
		AreYouHereActivity a = home();
		MyEditText edit = (MyEditText) a.findViewById(R.id.areYouHereSearchEdit);
		// The tap puts the field into search mode before the text is typed.
		TestSupport.tap(edit);
		edit.setText("Pix");
		ListView results = (ListView) a.findViewById(R.id.areYouHereSearchList);
		// Only one club matches "Pix".
		waitFor("name results", () -> results.getAdapter().getCount() == 1);
		View row = results.getChildAt(0);
		row.performClick();
		assertInStore("Pixel Arcade Bar - 7th Ave");
	}

	@Test
	public void spottedPopupTakesTheUserIntoTheLocatedBranch() throws Exception {
		// The fix is at the Pixel Arcade branch, which the app then locates.
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.762050, -73.982350));
		AreYouHereActivity a = home();
		// The popup layout is only added once a branch has been located.
		waitFor("spotted popup", () -> a.findViewById(R.id.spottedLayout) != null);
		assertEquals("Pixel Arcade Bar - 7th Ave", ((TextView) a.findViewById(R.id.spotNameTxt)).getText().toString());
		waitFor("popup shown", () -> a.findViewById(R.id.spottedLayout).getVisibility() == View.VISIBLE);
		// Two seconds let the popup finish coming in before its button is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		a.findViewById(R.id.spottedTakeInTxt).performClick();
		assertInStore("Pixel Arcade Bar - 7th Ave");
	}

	@Test
	public void locatedMemberBranchWithoutNotificationDistanceIsStillBuilt() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("Session", TestSupport.SEED_SESSION);
		p.put("lat", "40.759211"); // at branch 101 of the member's club
		p.put("long", "-73.984638");
		// Asks the backend itself for what the app's locate call gets.
		JSONArray located = JSONHelper.callFunction("LocateMe", p).getJSONArray("locations");
		// The last located entry is taken as the member's branch.
		JSONObject site = located.getJSONObject(located.length() - 1);
		// Both key spellings are removed, so neither spelling is left for the branch to read.
		site.remove("notification_distance");
		site.remove("NotificationDistance");
		// as LocateMeThread builds the located branch from the reply
		BranchInfo branch = new BranchInfo(site);
		assertNotNull(branch.getJoinedAt());
		branch.setContent(site);
		assertTrue(branch.isMember());
		// Without a notification distance the member's branch still gets notification level 1.
		assertEquals(1, branch.getNotificationLevel());
	}

	@Test
	public void locationServicesOffShowsTheDialogToSettings() throws Exception {
		AreYouHereActivity a = home();
		shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both providers are turned off after the screen is up, so it must react to the change.
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Idling lets the screen notice the change and show its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Location Services", shadowOf(d).getTitle().toString());
		d.findViewById(R.id.loc_sett_button).performClick();
		// The button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertFalse(d.isShowing());
	}
}
