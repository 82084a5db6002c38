package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.CoreSteps.awaitStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import backendstub.BackendServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts with a stored session: the launcher opens the built-in brand in-store, registers for push
 * and sends the device data (jobs 1 and 6), the rate-us dialog on every third start (job 7), and a
 * session the server refuses signs the user out to onboarding (job 8).
 */
@RunWith(AppTestRunner.class)
public class SessionStartTest {
	private BackendServer mServer;

	@Before
	public void setUp() {
		mServer = CoreSteps.signedInPhone();
	}

	/**
	 * A new process with the stored session: the application, then the launcher, which finishes in
	 * onCreate (so, as on a device, it is destroyed without being resumed).
	 */
	static AreYouHereActivity start() {
		TorvoNorApplicationClass.firstAct = true;
		TestSupport.app().onCreate();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(TestSupport.app(), AreYouHereActivity.class);
		ActivityController<AreYouHereActivity> c = Robolectric.buildActivity(AreYouHereActivity.class, launch).create();
		assertTrue(c.get().isFinishing());
		return c.destroy().get();
	}

	@Test
	public void signedInStartOpensBuiltInBrandRegistersPushAndSendsDeviceData() throws Exception {
		start();
		Intent instore = awaitStart(InstoreMain.class);
		assertTrue(instore.getBooleanExtra("UAIntent", false));
		assertTrue(TestSupport.app().instoreBranchInfo.isNative());
		TestSupport.waitFor("push token and device data", () -> {
			JSONObject u = mServer.user("user@example.com");
			return u.optString("push_token").startsWith("reg-") && u.getJSONObject("device").has("os_version");
		});
		assertEquals(GCMHelper.mRegId, mServer.user("user@example.com").getString("push_token"));
		assertEquals(TestSupport.app().getPackageName(),
				mServer.user("user@example.com").getJSONObject("device").getString("bundle_id"));

		// the brand's add-photo names it to the camera; Back shows the tab home, with no splash over it
		ActivityController<InstoreMain> home = Robolectric.buildActivity(InstoreMain.class, instore).setup();
		TestSupport.waitFor("the brand's home", () -> !TestSupport.shown(home.get(), R.id.splashLayout));
		TestSupport.tap(home.get().findViewById(R.id.addPhotoIm));
		assertEquals(TestSupport.app().instoreBranchInfo.getBranchName(), awaitStart(CameraPreview.class).getStringExtra("BranchName"));
		home.get().onBackPressed();
		Intent back = TestSupport.next();
		assertEquals(AreYouHereActivity.class.getName(), back.getComponent().getClassName());
		MenuActivity tabs = Robolectric.buildActivity(AreYouHereActivity.class, back).setup().get();
		assertFalse(TestSupport.shown(tabs, R.id.splash_image));
	}

	@Test
	public void rateUsOnEveryThirdStartUntilRated() throws Exception {
		for (int i = 1; i <= 2; i++) {
			start();
			assertNull("start " + i, ShadowDialog.getLatestDialog());
		}
		start();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.rateBtn).performClick();
		assertFalse(rate.isShowing());
		Intent market = null;
		for (Intent i; (i = shadowOf(TestSupport.app()).getNextStartedActivity()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction())) market = i;
		assertEquals("market://details?id=" + TestSupport.app().getPackageName(), market.getDataString());
		for (int i = 4; i <= 6; i++) {
			start();
			assertTrue("start " + i, ShadowDialog.getLatestDialog() == rate);
		}
	}

	@Test
	public void refusedSessionSignsOutToOnboardingWhereFacebookSignUpStartsAfresh() throws Exception {
		// the account signs in on another phone: the stand-in no longer knows this phone's session; this
		// phone's first site list (at start, with a last-known location) fails unheard
		TestSupport.otherPhone("signin", "email=user%40example.com&password=user123");
		shadowOf(HomeTest.lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, HomeTest.at(40.759211, -73.984638));
		TestSupport.app().startLocationServices();
		TestSupport.waitFor("the failed list", () -> shadowOf(TestSupport.app()).getBroadcastIntents().stream()
				.anyMatch(i -> TorvoNorApplicationClass.LOCATION_UPDATE.equals(i.getAction())));
		Intent nearby = new Intent(TestSupport.app(), AllSpotsListAcitivity.class).putExtra("firstTime", false)
				.putExtra("showMenu", true);
		Robolectric.buildActivity(AllSpotsListAcitivity.class, nearby).setup();
		shadowOf(HomeTest.lm()).simulateLocation(HomeTest.at(40.759300, -73.984600)); // a fix: the list again
		Intent onboarding = awaitStart(FirstTimeRegistrationActivity.class);
		assertTrue(onboarding.getBooleanExtra("wrongSession", false));
		assertFalse(TestSupport.prefs().contains("Session"));
		FirstTimeRegistrationActivity f = Robolectric.buildActivity(FirstTimeRegistrationActivity.class, onboarding)
				.setup().get();
		AlertDialog signedOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FirstTimeRegistrationActivity.WRONG_SESSION_TITLE, shadowOf(signedOut).getTitle().toString());
		signedOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// a Facebook sign-up from here makes a new account (not a link to the refused session)
		TestSupport.tap(f.findViewById(R.id.signUpFBTxt));
		awaitStart(AreYouHereActivity.class);
		assertEquals(mServer.user("fb.user@example.com").getString("session"), TestSupport.prefs().getString("Session", ""));
	}
}
