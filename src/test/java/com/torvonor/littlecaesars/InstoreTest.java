package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import backendstub.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The in-store screens of branch 101 for the seed user: home, rating, settings, promotion. */
@RunWith(AppTestRunner.class)
public class InstoreTest {
	static final String BRANCH = "Corner Slice Pizza - Times Square";
	static ActivityController<InstoreMain> sHome;

	@Before
	public void setUp() {
		signedInStart();
	}

	/**
	 * startInStore for branch 101 from a plain screen (a list row's branch), up to the splash's outcome.
	 * The home resumes (and its location services report the device 35 m away) once insideapp/init has
	 * answered, so the server doesn't see the member on site yet.
	 */
	static InstoreMain startHome(Activity from) throws Exception {
		app().startInStore(new BranchInfo("101", BRANCH, "#c62828"), from);
		Intent next = next();
		assertEquals(InstoreMain.class.getName(), next.getComponent().getClassName());
		sHome = Robolectric.buildActivity(InstoreMain.class, next).create();
		for (int i = 0; i < 1500 && !ReflectionHelpers.<Boolean>getField(sHome.get(), "mSiteInfoReady"); i++)
			passRealTime(20); // the splash's time stands still meanwhile
		sHome.start().postCreate(null).resume().visible();
		assertTrue("the splash, its time not up yet", shown(sHome.get(), R.id.splashLayout));
		return sHome.get();
	}

	/** The home once loaded: 35 m away and not checked in, the splash ends in the check-in card; Dismiss. */
	static InstoreMain openHome() throws Exception {
		return openHome(Robolectric.buildActivity(Activity.class).setup().get());
	}

	static InstoreMain openHome(Activity from) throws Exception {
		final InstoreMain a = startHome(from);
		waitFor("the check-in card", () -> shown(a, R.id.closeCard));
		assertEquals("Would you like to check-in?", text(a, R.id.cardRewardTxt));
		a.findViewById(R.id.checkinDisBtn).performClick();
		waitFor("the splash to go", () -> !shown(a, R.id.splashLayout));
		return a;
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
	}

	@Test
	public void homeLinksToItsScreensAndBack() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		final InstoreMain a = openHome(from);
		// the branch and the seed user's silver card as insideapp/init gives them: one visit to gold
		assertEquals("1535 Broadway, New York, NY 10036", text(a, R.id.userDetailsAddressTxt));
		assertEquals("115 ft", text(a, R.id.userDetailsdistTxt));
		assertEquals("Pat Member", text(a, R.id.userNameTxt));
		assertEquals("Gold", text(a, R.id.nextStatusTxt));
		assertEquals("1", text(a, R.id.remainingVisitsTxt));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.rewardsPager)).getAdapter().getCount());

		// photo thumbnail -> the branch's pictures
		final View thumb = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.picPreviewLayout)).getChildAt(0)).getChildAt(0);
		waitFor("a thumbnail that opens", () -> {
			tap(thumb);
			return shadowOf(app()).peekNextStartedActivity() != null;
		});
		Intent pic = next();
		assertEquals(ShowPictureActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals(2, pic.getStringArrayListExtra("ImagePaths").size());

		// reviews, gallery, then a row per social link of the club; Facebook's (after the web row) -> its
		// page in the channels web view
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.bottomLinearLayout);
		assertEquals(2 + 5, rows.getChildCount());
		View fbRow = rows.getChildAt(3);
		touch(fbRow, MotionEvent.ACTION_DOWN, 5);
		touch(fbRow, MotionEvent.ACTION_UP, 5);
		ChannelsActivity ch = follow(ChannelsActivity.class).get();
		assertEquals("Facebook page", text(ch, R.id.topBarTitle));
		assertEquals(app().instoreSiteInfo.getString("fb_url"),
				shadowOf((android.webkit.WebView) ch.findViewById(R.id.channelsWebview)).getLastLoadedUrl());

		// phone
		tap(a.findViewById(R.id.topBarPhoneBtn));
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:(212) 555-0101", dial.getData().toString());

		// share: one text per sharing app, in a chooser
		ResolveInfo mms = new ResolveInfo();
		mms.activityInfo = new ActivityInfo();
		mms.activityInfo.packageName = "com.android.mms";
		mms.activityInfo.name = "com.android.mms.Compose";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mms);
		tap(a.findViewById(R.id.topBarShareBtn));
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.mms", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Loving the " + BRANCH + " loyalty app"));

		// settings tab -> its menu -> home-screen shortcut that reopens this branch
		touch(a.findViewById(R.id.bottomMenuFlipper), MotionEvent.ACTION_UP, 5);
		assertTrue(shown(a, R.id.settingsMenuLayout));
		tap(a.findViewById(R.id.createShortcutTxt));
		Intent install = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals(BRANCH, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		InstoreMain fromHome = Robolectric.buildActivity(InstoreMain.class, shortcut).setup().get();
		assertEquals("101", fromHome.getBranchInfo().getBranchID());
		assertEquals(BRANCH, text(fromHome, R.id.topBarTitle));

		// gallery, bottom menu
		tap(a.findViewById(R.id.galleryTxt));
		Intent gallery = next();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertFalse(gallery.getBooleanExtra(InStoreTopBarActivity.EXTRA_FIRST_TIME, true));
		touch(a.findViewById(R.id.bottomMenuRewards), MotionEvent.ACTION_DOWN, 5);
		touch(a.findViewById(R.id.bottomMenuRewards), MotionEvent.ACTION_UP, 5);
		assertEquals(InstoreRewardListActivity.class.getName(), next().getComponent().getClassName());

		// back: the screen it came from opens again
		a.onBackPressed();
		assertEquals(from.getIntent().getComponent(), next().getComponent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** Drags a finger over the big stars to the given star (1-5). */
	static void dragStars(InstoreMain a, int star) {
		View stars = a.findViewById(R.id.reviewStarsBigLayout);
		float x = stars.getWidth() * (star - 0.5f) / 5;
		touch(stars, MotionEvent.ACTION_DOWN, 1);
		touch(stars, MotionEvent.ACTION_MOVE, x);
		touch(stars, MotionEvent.ACTION_UP, x);
	}

	static int fullStars(InstoreMain a) {
		ViewGroup small = (ViewGroup) a.findViewById(R.id.reviewStarsSmallLayout);
		int n = 0;
		for (int i = 0; i < small.getChildCount(); i++)
			if (((ImageView) small.getChildAt(i)).getDrawable() == a.mReviewStarFull) n++;
		return n;
	}

	@Test
	public void rateTheBranch() throws Exception {
		final InstoreMain a = openHome();
		assertEquals(4, fullStars(a)); // the seed user's own earlier review

		// two stars: sent, the overlay closes, the branch's stars follow
		tap(a.findViewById(R.id.addReviewIm));
		assertTrue(shown(a, R.id.reviewLayout));
		dragStars(a, 2);
		a.findViewById(R.id.reviewOKBtn).performClick();
		waitFor("the two-star average", () -> fullStars(a) == 2 && !shown(a, R.id.reviewLayout));
		assertEquals("Rated by 1 loyal member", text(a, R.id.numReviewsTxt));

		// five stars: sent, and the share panel is offered
		tap(a.findViewById(R.id.addReviewIm));
		dragStars(a, 5);
		a.findViewById(R.id.reviewOKBtn).performClick();
		waitFor("the five-star average", () -> fullStars(a) == 5);
		assertTrue(shown(a, R.id.reviewLayout));
		assertFalse(shown(a, R.id.reviewInnerLayout));
		assertTrue(shown(a, R.id.reviewShareOKBtn));
	}

	@Test
	public void settingsShowTheCardAndKeepTheChoices() throws Exception {
		new GetMembershipsThread(app()).run(); // the stored memberships, as at the app's start
		InstoreMain a = openHome();
		touch(a.findViewById(R.id.bottomMenuFlipper), MotionEvent.ACTION_UP, 5);
		tap(a.findViewById(R.id.settingsTxt));
		final InstoreProfileActivity p = follow(InstoreProfileActivity.class).get();
		assertEquals("Settings", text(p, R.id.topBarTitle));
		assertEquals(BRANCH, text(p, R.id.siteNameTxt));
		assertEquals("Card Number: " + app().instoreSiteInfo.getString("card_id"), text(p, R.id.cardNumTxt));
		assertTrue(text(p, R.id.issuedTxt).startsWith("Issued: "));
		assertEquals("Pat Member", text(p, R.id.userNameTxt));

		// Facebook connect (the sign-up sends the device's Bluetooth address, which a device has)
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
		tap(p.findViewById(R.id.connectFbBtn));
		waitFor("Facebook connected", () -> shown(p, R.id.fbConnectedLayout));
		assertFalse(shown(p, R.id.connectFbBtn));

		// auto-share my visits here (read by the on-site message as "fbWalkin" + club id)
		Switch toggle = (Switch) p.findViewById(R.id.toggleFb);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(prefs().getBoolean("fbWalkin1", false));

		// notification distance: stored 1/2 mile; slide to the end -> anywhere, kept per branch and sent
		assertEquals("1/2 mile", text(p, R.id.updatesTxt));
		SeekBar seek = (SeekBar) p.findViewById(R.id.updatesSeek);
		assertEquals(33, seek.getProgress());
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 100, true);
		assertEquals("Anywhere", text(p, R.id.updatesTxt));
		assertEquals(0, LocationPollerService.getNotifyDistance("101", p));
		waitFor("club/edit", () -> {
			Map<String, String> param = new HashMap<String, String>();
			param.put("Session", SEED_SESSION);
			JSONArray cards = JSONHelper.callFunction("getMyCards", param).getJSONArray("Cards");
			return cards.getJSONObject(0).getString("NotificationDistance").equals("0");
		});
	}

	@Test
	public void freshStatusIsPromotedAndTheCardTurnsLandscape() throws Exception {
		// a photo check-in approved at once (the club approves pending check-ins after 0 minutes) gives
		// the 5th visit: gold, reported fresh by the next insideapp/init
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), "UTF-8"));
		seed.getJSONArray("clubs").getJSONObject(0).put("pending_approve_minutes", 0);
		File seedFile = new File("target/instore-seed.json");
		Files.write(seedFile.toPath(), seed.toString().getBytes("UTF-8"));
		System.setProperty("backend.seed", seedFile.getPath());
		try {
			BackendServer.shared().reset();
			File photo = File.createTempFile("checkin", ".jpg");
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
			new PicUploader(PicUploader.TYPE_PENDING, photo, 0, "101", null, null).upload(app());
			waitFor("the upload", () -> shadowOf(app()).getBroadcastIntents().stream()
					.anyMatch(i -> "com.torvonor.littlecaesars.pendingComplete".equals(i.getAction())));
		} finally {
			System.clearProperty("backend.seed");
		}
		final InstoreMain a = startHome(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor("the promotion", () -> shown(a, R.id.promoteLayout));
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.promoteFlipper);
		assertEquals("Silver Member", ((TextView) flipper.getChildAt(0)).getText().toString());
		assertEquals("Gold Member", ((TextView) flipper.getChildAt(1)).getText().toString());
		assertEquals(39, ((AnimationDrawable) a.findViewById(R.id.promoteImage).getBackground()).getNumberOfFrames());
		View btn = a.findViewById(R.id.promoteButton);
		touch(btn, MotionEvent.ACTION_DOWN, 5);
		touch(btn, MotionEvent.ACTION_UP, 5);
		waitFor("the home", () -> !shown(a, R.id.promoteLayout) && !shown(a, R.id.splashLayout));

		// a status card unlocks rotation; the cover's tap turns to landscape, which shows the big card
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
		a.findViewById(R.id.yelpView).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		rotate(Surface.ROTATION_90, "land");
		assertTrue(shown(a, R.id.horizontalCard));
		assertEquals("10% off every order", text(a, R.id.bigCardRewardTxt));
		assertEquals(BRANCH, text(a, R.id.bigCardSiteNameTxt));
		a.onBackPressed(); // turns back
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		rotate(Surface.ROTATION_0, "port");
		assertFalse(shown(a, R.id.horizontalCard));
	}

	@Test
	public void aBranchTheServerNoLongerKnowsStillEndsTheSplash() throws Exception {
		// insideapp/init answers an error, without tokens or branch data
		app().startInStore(new BranchInfo("999", "", "#c62828"), Robolectric.buildActivity(Activity.class).setup().get());
		final InstoreMain a = follow(InstoreMain.class).get();
		waitFor("the splash to go", () -> !shown(a, R.id.splashLayout));
	}

	/** Back during the launcher's brand splash: the screen is emptied as it goes, and its content isn't built after it. */
	@Test
	public void backDuringTheSplashLeavesForTheHomeScreen() throws Exception {
		SessionStartTest.start();
		ActivityController<InstoreMain> c = Robolectric.buildActivity(InstoreMain.class, CoreSteps.awaitStart(InstoreMain.class)).setup();
		waitFor("the server's answer", () -> ReflectionHelpers.<Boolean>getField(c.get(), "mSiteLogoReady"));
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle(); // the finish broadcast
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		passAppTime(3000); // past MIN_SPLASH_TIME, 2500 ms
		assertEquals(AreYouHereActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aLargeLogoThatFailsToDownloadIsNotCached() throws Exception {
		// a map branch whose large logo the server doesn't have
		JSONObject site = new JSONObject().put("business_id", "101").put("business_name", BRANCH).put("color1", "#c62828")
				.put("large_logo_url", System.getProperty("backend.url") + "img/logo/none-large.png");
		app().startInStore(new BranchInfo(site, true), Robolectric.buildActivity(Activity.class).setup().get());
		follow(InstoreMain.class);
		passRealTime(1500); // the download is tried at once
		File cached = new File(app().getFilesDir(), "largeLogo_101_imglogonone-large.png");
		assertFalse(cached.exists()); // an empty file would be all that later visits show
	}

	/** A wide screen: the branch's 640x300 cover is drawn twice as wide, to 1280 px. */
	@Test
	@Config(qualifiers = "w1280dp-h470dp")
	public void theCoverPictureCoversTheWholeSplash() throws Exception {
		new GetMembershipsThread(app()).run(); // the clubs' cover pictures
		final String cover = app().yelpURLs.get("101");
		app().getImageLoader().DisplayImage(cover, new ImageView(app())); // as a list row of the branch shows it
		waitFor("the cover loaded", () -> app().getImageLoader().hasBitmapInCache(cover));
		InstoreMain a = startHome(Robolectric.buildActivity(Activity.class).setup().get());
		View splash = a.findViewById(R.id.splashLayout);
		final Matrix[] coverDrawn = new Matrix[1];
		splash.draw(new Canvas(Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				coverDrawn[0] = new Matrix(matrix);
			}
		});
		float[] edges = {0, 0, 640, 0};
		coverDrawn[0].mapPoints(edges);
		assertTrue(edges[0] + " to " + edges[2], edges[0] <= 0 && edges[2] >= splash.getWidth());
	}

	static void rotate(int rotation, String qualifier) {
		shadowOf(sHome.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
		RuntimeEnvironment.setQualifiers("+" + qualifier);
		sHome.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
