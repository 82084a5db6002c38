/*
 * Exercises the My clubs tab for the signed-in seed user, whose single club is branch 101's. Each
 * test starts from the tab with its list showing the club row plus one spacer row. The first test
 * opens the row's details and drags the notification slider to 2 miles. It then checks that value
 * both in local storage and, through getMyCards, on the server, before using the map and launch
 * buttons. Other tests draw the club picture to compare overlay pixels, and refresh memberships
 * while the network is down. The last one leaves the club and follows the empty state's button to
 * the Nearby list.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 19: the My clubs tab. */
@RunWith(AppTestRunner.class)
public class MyClubsTabTest {
	/**
	 * Set anew before each test; row is the first list child, the club itself, not the spacer.
	 */
	private MembershipsListActivity clubs;
	private View row;

	@Before
	public void setUp() throws Exception {
		clubs = Tabs.openSignedIn(R.id.clubs_image, MembershipsListActivity.class);
		final ListView list = (ListView) clubs.findViewById(android.R.id.list);
		// Two children means the club row and the spacer row have both been laid out.
		TestSupport.waitFor("the club and the spacer row", () -> list.getChildCount() == 2);
		row = list.getChildAt(0);
		assertEquals("Corner Slice Pizza", ((TextView) row.findViewById(R.id.SpotName)).getText().toString());
	}

	/**
	 * Asks the server directly for the seed user's cards, so assertions see what the server
	 * stored, not what the screen shows.
	 */
	private static JSONObject myCards() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("Session", TestSupport.SEED_SESSION);
		return JSONHelper.callFunction("getMyCards", param);
	}

	/** A finger drags the slider from its thumb to the given part of its width. */
	private static void drag(SeekBar seek, float toFraction) {
		// Touches the vertical middle of the slider so every event stays inside it.
		float y = seek.getHeight() / 2f;
		// Maps progress 0-100 onto the track between the paddings; e.g. width 220 with 10 px
		// padding each side and progress 33 gives 10 + 0.33*200 = 76.
		float from = seek.getPaddingLeft() + seek.getProgress() / 100f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		float to = seek.getPaddingLeft() + toFraction * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// A middle move halfway, then the end point, 50 ms apart each, so the slider sees a real
		// drag rather than a jump.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void clubDetailsOpenInStoreMapAndNotificationLevel() throws Exception {
		final View yelp = row.findViewById(R.id.yelpLayout);
		yelp.performClick();
		// A layout height of 70 is what the test takes as the details being open.
		TestSupport.waitFor("details open", () -> yelp.getLayoutParams().height == 70);

		tap(row.findViewById(R.id.updates_button));
		TextView level = (TextView) row.findViewById(R.id.updatesTxt);
		assertEquals("1/2 mile", level.getText().toString());
		final SeekBar seek = (SeekBar) row.findViewById(R.id.updatesSeek);
		// Until layout the width is 0, and drag would compute every touch at the left padding.
		TestSupport.waitFor("slider shown", () -> seek.getWidth() > 0);
		drag(seek, 0.6f); // to "2 miles"
		assertEquals("2 miles", level.getText().toString());
		// Dragging to 0.6 of the track ends on progress 66, the "2 miles" step.
		assertEquals(66, seek.getProgress());
		// 3218 m is about 2 miles; the negative sign here goes with alerts for every branch.
		assertEquals(-3218, LocationPollerService.getNotifyDistance("102", app())); // alerts for every branch
		// The same value must reach the server through club/edit, which is polled until getMyCards
		// returns it.
		TestSupport.waitFor("club/edit", () -> "-3218".equals(myCards().getJSONArray("Cards").getJSONObject(0).getString("NotificationDistance")));

		tap(row.findViewById(R.id.map_button));
		ShowMapActivity map = TestSupport.follow(ShowMapActivity.class).get();
		assertEquals("Corner Slice Pizza - Times Square", ShowMapTest.map(map).getMarkers().get(0).getTitle());

		tap(row.findViewById(R.id.launch_button));
		assertEquals(InstoreMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// The launch button also records branch 101 as the app's in-store branch.
		assertEquals("101", app().instoreBranchInfo.getBranchID());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void clubPictureOverlaySpansTheWholeWidth() throws Exception {
		// Native graphics mode makes drawing real, so pixels can be compared. An all-white picture
		// leaves any color difference to the overlay.
		ImageView yelp = (ImageView) row.findViewById(R.id.yelpIm);
		Bitmap white = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		yelp.setImageBitmap(white);
		Bitmap drawn = Bitmap.createBitmap(yelp.getWidth(), yelp.getHeight(), Bitmap.Config.ARGB_8888);
		yelp.draw(new Canvas(drawn));
		// 30 px above the bottom lies inside the overlay; equal pixels at a quarter and three
		// quarters of the width mean it spans both points.
		int y = yelp.getHeight() - 30; // in the overlay along the bottom
		assertEquals(Integer.toHexString(drawn.getPixel(yelp.getWidth() / 4, y)),
				Integer.toHexString(drawn.getPixel(yelp.getWidth() * 3 / 4, y)));
	}

	@Test
	public void failedRefreshKeepsTheClubShownAndTheNextVisitLoadsIt() throws Exception {
		// While the network is down the refresh runs to its end; joining it and idling the main
		// looper lets its posted UI updates run before the checks.
		TestSupport.networkDown(() -> {
			Thread refresh = new GetMembershipsThread(app());
			refresh.start();
			refresh.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, clubs.findViewById(R.id.emptyMemsLayout).getVisibility());
			assertEquals(2, ((ListView) clubs.findViewById(android.R.id.list)).getChildCount());
		});
		// Reopening the tab with the network back must reload the club into the list again.
		MembershipsListActivity again = Tabs.open(R.id.clubs_image, MembershipsListActivity.class);
		final ListView list = (ListView) again.findViewById(android.R.id.list);
		TestSupport.waitFor("the club loaded again", () -> list.getChildCount() == 2);
	}

	/** The Nearby list's entry of the branch, or null. */
	private static BranchInfo site(String brid) {
		// Iterates over a copy of allSites, so changes to that list during the loop don't touch
		// the iteration.
		for (BranchInfo b : new java.util.ArrayList<BranchInfo>(app().allSites))
			if (b.getBranchID().equals(brid))
				return b;
		return null;
	}

	@Test
	public void leavingLastClubShowsEmptyStateWhoseButtonOpensNearby() throws Exception {
		// The branch must first show as a member in Nearby, so the later change to non-member
		// proves that leaving updated it.
		TestSupport.waitFor("the nearby sites", () -> site("101") != null && site("101").isMember());
		clubs.findViewById(R.id.editBtn).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.removeBtn).getVisibility());
		row.findViewById(R.id.removeBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to leave this club?", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog leaves the club; the checks after it wait on the screen, the
		// server and stored prefs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSupport.waitFor("no clubs left", () -> clubs.findViewById(R.id.emptyMemsLayout).getVisibility() == View.VISIBLE);
		// With no club left, the test expects getMyCards to answer ERR "1".
		assertEquals("1", myCards().getString("ERR"));
		assertEquals(0, TestSupport.prefs().getInt("NumBranchesMem", -1)); // no branch left to alert for
		TestSupport.waitFor("the nearby row of the club's branch no longer a member", () -> !site("101").isMember());
		clubs.findViewById(R.id.nearbyBtn).performClick();
		Intent nearby = shadowOf(app()).getNextStartedActivity();
		assertEquals(AllSpotsListAcitivity.class.getName(), nearby.getComponent().getClassName());
		// The Nearby list must be opened with ActType 1.
		assertEquals(1, nearby.getIntExtra("ActType", 0));
	}
}
