/*
 * Drives check-in flows against the backend stub, starting signed in: a test enters a branch with
 * InStore.enter, starts an in-store screen, triggers a check-in and waits until a result layout
 * shows. A photo check-in starts a camera intent. takePhoto runs that CameraPreview under
 * Robolectric and fires its autofocus and JPEG callbacks, and the test then hands RESULT_OK back
 * to the screen that asked. Instant check-ins pass a card or root view to
 * CheckInActivity.doInstantCheckIn. The Facebook test shifts the backend clock through a system
 * property and holds the server's store lock to fix the order of two asynchronous refreshes.
 */
package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import backendstub.BackendServer;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Checking in at a branch: the cogs (near: photo check-in; far: too far; a photo still waiting: still
 * pending), the instant check-in of a walk-in card, and sharing the visit on Facebook. The device
 * stays at the app's fallback location, 35 m from branch 101 and about 560 m from branch 102.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CheckInTest {
	/**
	 * The backend stub from signedInStart; the Facebook test locks its mStore field to hold back
	 * the server's answers.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() {
		// Each test starts from a fresh sign-in, so visits and shares from an earlier test are not
		// counted.
		mServer = TestSupport.signedInStart();
		// Camera infos registered with the shadow camera are static, so they are cleared here to
		// keep them from carrying over between tests.
		ShadowCamera.clearCameraInfo();
	}

	/** The camera started for the photo check-in takes its picture (pending mode sends it at once). */
	private static void takePhoto(Intent camIntent) {
		// setup() runs create, start and resume, so the preview and button views exist before they
		// are looked up.
		CameraPreview cam = Robolectric.buildActivity(CameraPreview.class, camIntent).setup().get();
		Preview preview = (Preview) cam.findViewById(R.id.camPreview);
		// The test drives the surface callbacks itself, with a 320x470 surface, so the preview has
		// its camera before mCamera is read below.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 470);
		Camera camera = preview.mCamera;
		// The click asks for autofocus; reporting success through the shadow is what lets the
		// picture be taken.
		cam.findViewById(R.id.camTakePic).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A real 640x480 JPEG at quality 90 is built so the picture callback gets bytes it can
		// decode and send.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(90, 140, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		((Camera.PictureCallback) ReflectionHelpers.getField(camera, "mJpegCallback")).onPictureTaken(out.toByteArray(), camera);
		// A finished camera shows the picture was handled; in pending mode it has been sent by
		// then.
		assertTrue(cam.isFinishing());
	}

	/** The camera intent the check-in started, and its result handed back as the finished camera does. */
	private static Intent cameraOf(Activity a) throws Exception {
		// peek does not consume the started intent, so getNext on the following line still finds
		// it.
		TestSupport.waitFor("the camera", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent camIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CameraPreview.class.getName(), camIntent.getComponent().getClassName());
		// A check-in must open the camera in pending mode, or the photo would not be queued for
		// approval.
		assertTrue(camIntent.getBooleanExtra("isPending", false));
		return camIntent;
	}

	@Test
	public void aWalkInCardChecksInWithAPhotoThatThenStaysPending() throws Exception {
		// Branch 101 lies 35 m from the device, so the cogs take the near path to the photo
		// check-in.
		InStore.enter("101");
		ActivityController<PunchCardListActivity> c = InStore.startScreen(PunchCardListActivity.class, 1);
		PunchCardListActivity a = c.get();
		((GridView) a.findViewById(R.id.punchcardGrid)).getChildAt(4).findViewById(R.id.visitPressIm).performClick();
		// Both the card's check-in area and the cogs inside it must be visible; either alone is
		// not the check-in state.
		TestSupport.waitFor("the cogs", () -> TestSupport.shown(a, R.id.punchCardCheckInLayout) && TestSupport.shown(a, R.id.checkInLayout));
		assertEquals("Determining your location", TestSupport.text(a, R.id.locatingTxt));

		Intent camIntent = cameraOf(a);
		// The camera must carry the branch being checked into, since the photo is sent from there.
		assertEquals("101", camIntent.getStringExtra("BranchID"));
		takePhoto(camIntent);
		// The data intent is null because the photo went up from the camera itself.
		shadowOf(a).receiveResult(camIntent, Activity.RESULT_OK, null);
		TestSupport.waitFor("the on-site message", () -> TestSupport.shown(a, R.id.onSiteLayout));
		assertTrue(TestSupport.app().instoreBranchInfo.isOnSite());
		// A null view means the loading overlay was removed from the hierarchy, not just hidden.
		assertEquals(null, a.findViewById(R.id.loadingLayout));

		// the photo waits for approval: another check-in shows it is still pending
		InStore.leave(c);
		InStore.enter("101");
		PunchCardListActivity again = InStore.start(PunchCardListActivity.class, 1);
		((GridView) again.findViewById(R.id.punchcardGrid)).getChildAt(4).findViewById(R.id.visitPressIm).performClick();
		// The first photo is still unapproved, so this check-in stops at the pending layout.
		TestSupport.waitFor("still pending", () -> TestSupport.shown(again, R.id.stillPendingLayout));
		// A pending photo must not open a second camera.
		assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void aPhotoThatFailsToUploadShowsItsDialog() throws Exception {
		BranchInfo br = InStore.enter("101");
		InstoreRewardListActivity a = InStore.start(InstoreRewardListActivity.class, 3);
		// The manual check-in started from the reward list takes the same camera path as the card.
		CheckInActivity.startManualCheckin(a, br);
		Intent camIntent = cameraOf(a);
		// The wait for the dialog stays inside networkDown so that the upload fails before the
		// network comes back.
		TestSupport.networkDown(() -> {
			takePhoto(camIntent);
			shadowOf(a).receiveResult(camIntent, Activity.RESULT_OK, null);
			TestSupport.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		});
		assertEquals("We weren't able to upload your photo. Please try again later!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed upload must not mark the user as on site.
		assertEquals(View.GONE, a.findViewById(R.id.onSiteLayout).getVisibility());
	}

	@Test
	public void farFromTheBranchTheCogsEndTooFar() throws Exception {
		// Branch 102 is about 560 m away, beyond the near range, so the cogs end too far.
		InStore.enter("102");
		InstoreRewardListActivity a = InStore.start(InstoreRewardListActivity.class, 3);
		// The action button opens the actions menu, whose big location entry is the check-in.
		a.findViewById(R.id.actionButton).performClick();
		assertEquals("Check in", TestSupport.text(a, R.id.actionsBigLoc));
		a.findViewById(R.id.actionsBigLoc).performClick();
		TestSupport.waitFor("too far", () -> TestSupport.shown(a, R.id.tooFarLayout));
		// Too far means no camera is started.
		assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
	}

	private static View walkInCard(InstoreTokenListActivity a) {
		// The test treats the last row of the locked list as the walk-in card.
		ListView list = (ListView) a.findViewById(R.id.lockedList);
		return list.getChildAt(list.getChildCount() - 1);
	}

	@Test
	public void anInstantCheckInCountsTheVisitNearTheBranchOnly() throws Exception {
		BranchInfo br = InStore.enter("101");
		ActivityController<InstoreTokenListActivity> c = InStore.startScreen(InstoreTokenListActivity.class, 3);
		InstoreTokenListActivity a = c.get();
		// 100 ms of app time lets the screen fill its rows before the card is read.
		TestSupport.passAppTime(100);
		assertEquals("4/10", ((TextView) walkInCard(a).findViewById(R.id.cardTogoTxt)).getText().toString());
		// The card view itself is passed, so the result is drawn on that card.
		CheckInActivity.doInstantCheckIn(br, walkInCard(a));
		TestSupport.waitFor("the on-site message", () -> TestSupport.shown(a, R.id.onSiteLayout));
		// One counted visit moves the card from 4/10 to 5/10.
		TestSupport.waitFor("the visit counted", () -> "5/10".equals(
				((TextView) walkInCard(a).findViewById(R.id.cardTogoTxt)).getText().toString()));
		assertEquals(null, a.findViewById(R.id.loadingLayout));
		// After 25 s of app time no toast has appeared, so nothing late follows a good check-in.
		TestSupport.passAppTime(25000);
		assertEquals(null, ShadowToast.getLatestToast());

		InStore.leave(c);
		BranchInfo far = InStore.enter("102");
		InstoreTokenListActivity there = InStore.start(InstoreTokenListActivity.class, 3);
		TestSupport.passAppTime(100);
		View card = walkInCard(there);
		CheckInActivity.doInstantCheckIn(far, card);
		// Here the too far layout is the card's own, not the screen's.
		TestSupport.waitFor("too far", () -> card.findViewById(R.id.tooFarLayout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theVisitIsSharedOnFacebookFromItsRewardAndThenAutomatically() throws Exception {
		InStore.enter("101");
		ActivityController<InstoreRewardListActivity> c = InStore.startScreen(InstoreRewardListActivity.class, 3);
		InstoreRewardListActivity a = c.get();
		((ListView) a.findViewById(R.id.rewardsList)).getChildAt(2).performClick();
		assertEquals("Facebook check in", TestSupport.text(a, R.id.topBarTitle));
		assertEquals("Check in", TestSupport.text(a, R.id.bigRewardButtonTxt));
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		// Once the visit is posted, the fbsharescount token's reached count goes from 0 to 1.
		TestSupport.waitFor("the shared visit", () -> InStore.token("fbsharescount").getReached() == 1);
		assertTrue(TestSupport.app().instoreBranchInfo.isAlreadyShared());
		// Child 1 of the flipper is the reward's shared state, where index 0 was the button.
		assertEquals(1, ((android.widget.ViewFlipper) a.findViewById(R.id.rewardFlipper)).getDisplayedChild());
		assertEquals("Facebook check in", TestSupport.text(a, R.id.bigRewardTitleTxt));

		// sharing is switched on for the club: the next visit is shared without asking
		InStore.leave(c);
		// Moves the backend clock 61 minutes (3,660,000 ms) ahead for this second visit.
		System.setProperty("backend.clock.shift", String.valueOf(61 * 60 * 1000L));
		try {
			BranchInfo br = InStore.enter("101");
			// commit writes fbWalkin1 at once, before the screen that reads it is started.
			TestSupport.prefs().edit().putBoolean("fbWalkin1", true).commit();
			InstoreRewardListActivity next = InStore.start(InstoreRewardListActivity.class, 3);
			CheckInActivity.doInstantCheckIn(br, next.findViewById(R.id.instoreRootView));
			// once the check-in request has its answer, the server is held (its store's lock) so that the
			// on-site refresh is still on its way when the post ends and asks for the share's refresh
			shadowOf(Looper.getMainLooper()).idle();
			// Waits for the screen's refresh to end before the lock is taken, so the lock holds
			// back only the later requests.
			while (ReflectionHelpers.<Boolean>getField(next, "mIsRefreshing"))
				Thread.sleep(10);
			// While the test holds this monitor the server cannot answer, so the on-site refresh
			// stays unanswered while the post ends.
			synchronized (ReflectionHelpers.getField(mServer, "mStore")) {
				// Two doFBCheckIn broadcasts over the whole test: the share from the reward and
				// the automatic one.
				TestSupport.waitFor("the automatic check-in on Facebook", () -> countSent("com.torvonor.littlecaesars.doFBCheckIn") == 2
						&& next.findViewById(R.id.loadingLayout) == null);
			}
			// With the lock released, the server credits the second share.
			TestSupport.waitFor("the share credited", () -> InStore.token("fbsharescount").getReached() == 2);
			assertEquals(View.GONE, next.findViewById(R.id.onSiteLayout).getVisibility());
		} finally {
			// Cleared in finally so later tests see the real clock even if an assertion fails.
			System.clearProperty("backend.clock.shift");
		}
	}

	/**
	 * Counts broadcasts with that action among those the app has sent; an intent with no action
	 * never matches, since action is not null.
	 */
	private static int countSent(String action) {
		int n = 0;
		for (Intent i : shadowOf(TestSupport.app()).getBroadcastIntents())
			if (action.equals(i.getAction())) n++;
		return n;
	}

}
