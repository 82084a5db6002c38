/*
 * Tests the branch gallery screen and the ShowPictureActivity pager it starts, against the backend
 * stub. openGallery sets the app's instoreBranchInfo and builds GalleryActivity with
 * EXTRA_FIRST_TIME false. The tests wait until the grid's adapter holds the photo count, then
 * follow the started intent into the pager. Page views are read by reflection from the pager's
 * mPicviews map, and isDownloaded tells a server bitmap from a resource drawable. The slow-server
 * test holds the stub's mStore lock while a screen is built and paused, so its answers come only
 * after the screen is left.
 */
package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import backendstub.BackendServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 33: the branch gallery (brand/photos from the backend stand-in, thumbnails downloaded from
 * it) and the picture pager it opens. The gallery is started as its in-store entry starts it.
 */
@RunWith(AppTestRunner.class)
public class GalleryTest {

	@Before
	public void setUp() {
		// A fresh sign-in per test; the pager's uploader name depends on the seed user.
		TestSupport.signedInStart();
	}

	@Test
	public void thumbnailTapOpensThePagerAtThatPhotoWithArrowsSwipeAndDetails() throws Exception {
		// In the seed data branch 101 has two photos and branch 102 has none.
		GalleryActivity gallery = openGallery("101", "Corner Slice Pizza");
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		// The adapter is set by a background load, so it may be null at first.
		TestSupport.waitFor("thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// The title is the branch name followed by " Gallery".
		assertEquals("Corner Slice Pizza Gallery", ((TextView) gallery.findViewById(R.id.topBarTitle)).getText().toString());
		assertEquals(View.GONE, gallery.findViewById(R.id.noPicsLayout).getVisibility());

		// Taps the second thumbnail, position 1, which is also the last of the two.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
		Intent show = started.intent;
		assertEquals(ShowPictureActivity.class.getName(), show.getComponent().getClassName());
		// The pager opens at the tapped position.
		assertEquals(1, show.getIntExtra("ImageIdx", -1));
		ArrayList<String> descs = show.getStringArrayListExtra("ImageDescs");
		// Only membership is checked here; the order is checked through the details of each page.
		assertTrue(descs.containsAll(Arrays.asList("Lunch with friends", "Pepperoni slice, fresh out of the oven")));

		// The pager is built from the very intent the gallery started.
		ShowPictureActivity pager = Robolectric.buildActivity(ShowPictureActivity.class, show).setup().get();
		assertEquals(View.GONE, pager.findViewById(R.id.splashLayout).getVisibility());
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.viewPager);
		assertEquals(1, vp.getCurrentItem());
		assertDetails(pager, descs.get(1), show.getStringArrayListExtra("ImageDates").get(1));
		final ImageView profile = (ImageView) pager.findViewById(R.id.profilePic);
		// Both the page's bitmap and the uploader's picture load separately, so both are awaited.
		TestSupport.waitFor("picture and uploader's picture", () -> isDownloaded(pageAt(pager, 1)) && isDownloaded(profile));

		// a touch on the last picture shows only the arrow back
		SpecialImageView page = pageAt(pager, 1);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN is a touch, which brings up the arrows.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 100 ms of looper time lets the arrows' visibility change go through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, pager.findViewById(R.id.leftArrow).getVisibility());
		// On the last page the right arrow is INVISIBLE, keeping its space, while the left one
		// shows.
		assertEquals(View.INVISIBLE, pager.findViewById(R.id.rightArrow).getVisibility());
		pager.findViewById(R.id.leftArrow).performClick();
		assertEquals(0, vp.getCurrentItem());
		// The details follow the page change only after the looper has run its posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertDetails(pager, descs.get(0), show.getStringArrayListExtra("ImageDates").get(0));

		// a finger swipe from right to left goes on to the next picture
		swipe(vp, 300, 20);
		assertEquals(1, vp.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertDetails(pager, descs.get(1), show.getStringArrayListExtra("ImageDates").get(1));
	}

	/** The user leaves the gallery while its list loads, and the pager while its picture loads, then returns. */
	@Test
	public void screensLeftWhileLoadingShowTheirPicturesOnReturn() throws Exception {
		TestSupport.app().instoreBranchInfo = new BranchInfo("101", "Corner Slice Pizza", "#d32f2f");
		// a slow server: it answers once the screen is left (it holds its store while it answers)
		Object server = ReflectionHelpers.getField(BackendServer.shared(), "mStore");
		ActivityController<GalleryActivity> gallery;
		// The screen is built and paused while the lock is held, so its requests wait until after
		// it has been left.
		synchronized (server) {
			gallery = Robolectric.buildActivity(GalleryActivity.class,
					new Intent().putExtra(InStoreTopBarActivity.EXTRA_FIRST_TIME, false)).setup().pause();
		}
		// 500 ms of real time, with the lock released, lets the server answer while the screen is
		// paused.
		TestSupport.passRealTime(500);
		// The thumbnails must still appear once the screen is resumed.
		final GridView grid = (GridView) gallery.resume().get().findViewById(R.id.gridview);
		TestSupport.waitFor("thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent show = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
		ActivityController<ShowPictureActivity> pager;
		synchronized (server) {
			pager = Robolectric.buildActivity(ShowPictureActivity.class, show).setup().pause();
		}
		TestSupport.passRealTime(500);
		pager.resume();
		final ShowPictureActivity shown = pager.get();
		// Pages 0 and 1 both exist, since the pager keeps the page next to the current one.
		TestSupport.waitFor("the pictures", () -> isDownloaded(pageAt(shown, 0)) && isDownloaded(pageAt(shown, 1)));
	}

	@Test
	public void branchWithoutPhotosShowsTheNoPicturesLayout() throws Exception {
		// Branch 102 has no photos, so the empty layout shows and the grid is empty.
		final GalleryActivity gallery = openGallery("102", "Corner Slice Pizza");
		TestSupport.waitFor("no pictures", () -> gallery.findViewById(R.id.noPicsLayout).getVisibility() == View.VISIBLE);
		assertEquals(0, ((GridView) gallery.findViewById(R.id.gridview)).getCount());
	}

	/** Started as the in-store gallery entry starts it: the branch set, not the first in-store screen. */
	private static GalleryActivity openGallery(String brid, String name) {
		// The branch is set on the app, where the in-store entry would have set it.
		TestSupport.app().instoreBranchInfo = new BranchInfo(brid, name, "#d32f2f");
		return Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra(InStoreTopBarActivity.EXTRA_FIRST_TIME, false)).setup().get();
	}

	private static void assertDetails(ShowPictureActivity pager, String desc, String date) {
		assertEquals(desc, ((TextView) pager.findViewById(R.id.picDesc)).getText().toString());
		assertEquals(date, ((TextView) pager.findViewById(R.id.picDate)).getText().toString());
		// The date reads as a three-letter month, a two-digit day, a comma and a four-digit year.
		assertTrue(date.matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));
		// The uploader is the seed user for every photo.
		assertEquals("Pat Member", ((TextView) pager.findViewById(R.id.picUploader)).getText().toString());
	}

	/** The pager's page of that position (the activity keeps them by position). */
	private static SpecialImageView pageAt(ShowPictureActivity pager, int position) {
		// Pages are keyed by position; a position with no page gives null, which isDownloaded
		// treats as not loaded.
		java.util.Map<Integer, SpecialImageView> pages = ReflectionHelpers.getField(pager, "mPicviews");
		return pages.get(position);
	}

	/** A bitmap that came from the server, not a drawable resource (loading frame or placeholder). */
	private static boolean isDownloaded(ImageView v) {
		// A drawable not created from a resource id is one decoded from the server, not the
		// loading frame or placeholder.
		return v != null && v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0;
	}

	private static void swipe(View v, float fromX, float toX) {
		// Ten moves 10 ms apart at mid-height step x by (toX - fromX) / 10; from 300 to 20 that is
		// 272, 244, ..., 20, with the lift at t + 110.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		// Idling lets the pager settle on its new page before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
