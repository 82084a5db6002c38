/*
 * Drives the account screens under Robolectric and checks the outcome both on screen and in the
 * user records of the backend server that TestSupport.freshStart() returns. Each test builds an
 * activity, types into its fields and taps its buttons. The app does its network work off the main
 * thread, so results are awaited with awaitStart (the next started activity) or
 * TestSupport.waitFor (a polled condition) rather than asserted at once. Some tests set the
 * fb.email system property to choose the email of the Facebook identity, and tearDown clears it so
 * no later test inherits it.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.CoreSteps.awaitStart;
import static com.torvonor.littlecaesars.CoreSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import backendstub.BackendServer;
import java.io.File;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2-5 through the account screens against the backend stand-in: email sign-up with a photo,
 * sign-in (member, owner, wrong password), forgot password, Facebook sign-up and sign-in.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
	/**
	 * Set fresh for every test; tests look users up in it by email to check what the app sent.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() {
		// Bluetooth is switched on here because a disabled adapter makes CreateAccountActivity
		// start an enable request first, as the second test shows; without this the other tests
		// would find that request where they expect the picture chooser.
		mServer = TestSupport.freshStart();
		CoreSteps.bluetoothOn();
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that never set the property, so a Facebook email
		// chosen by one test cannot reach the next.
		System.clearProperty("fb.email");
	}

	/**
	 * The app keeps both a picture waiting for upload and a downloaded profile picture in this
	 * file, so its existence is the check for either.
	 */
	private File profileFile() {
		return new File(TestSupport.app().getFilesDir(), "profilePicture.jpg");
	}

	@Test
	public void emailSignUpWithCameraPhotoCreatesAccountSignsInAndUploadsPhoto() throws Exception {
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		View pic = a.findViewById(R.id.takePicBtn);
		TestSupport.tap(pic);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera's answer: a thumbnail in extras "data"
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));
		// The 120x80 thumbnail comes back as an 80x80 square, the side being the shorter of the
		// two (min(120, 80) = 80), shown in the RoundedImageView.
		Bitmap square = ((BitmapDrawable) ((RoundedImageView) pic).getDrawable()).getBitmap();
		assertEquals(80, square.getWidth());
		assertEquals(80, square.getHeight());
		// The square is also written to the profile file so it can be uploaded once the account
		// exists.
		assertTrue(profileFile().exists());

		type(a, R.id.mailEditTxt, "nora.person@example.com");
		type(a, R.id.fNameEditTxt, "Nora");
		type(a, R.id.lNameEditTxt, "Person");
		type(a, R.id.passwordEditTxt, "secret1");
		((EditText) a.findViewById(R.id.passwordEditTxt)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The plain password must not be kept as any preference value.
		assertFalse(TestSupport.prefs().getAll().containsValue("secret1"));

		// The intent that started the home screen is kept so the screen can be built with it
		// below.
		Intent home = awaitStart(AreYouHereActivity.class);
		JSONObject user = mServer.user("nora.person@example.com");
		assertEquals("Person", user.getString("lname"));
		// The session the server created for the new user is the one stored under the Session
		// preference.
		assertEquals(user.getString("session"), TestSupport.prefs().getString("Session", ""));
		// the home screen uploads the waiting photo as the profile picture
		Robolectric.buildActivity(AreYouHereActivity.class, home).setup();
		// optString returns an empty string when picture_id is absent, so this waits until the
		// server has recorded an uploaded picture.
		TestSupport.waitFor("profile picture upload",
				() -> !mServer.user("nora.person@example.com").optString("picture_id").isEmpty());
	}

	@Test
	public void emailSignUpAfterTheBluetoothRequestSendsTheAddressAndSkipsAGoneGalleryItem() throws Exception {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Disabled before the screen is created so it asks to enable Bluetooth, then enabled
		// before the result arrives, as if the user had accepted.
		shadowOf(bt).setEnabled(false);
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(bt).setEnabled(true);
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);

		// a gallery item that is gone by the time it is opened
		TestSupport.tap(a.findViewById(R.id.takePicBtn));
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// This file is never created, so the returned Uri points at nothing and no profile picture
		// may be saved.
		File gone = new File(TestSupport.app().getCacheDir(), "gone.jpg");
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		assertFalse(profileFile().exists());

		type(a, R.id.mailEditTxt, "nora.person@example.com");
		type(a, R.id.fNameEditTxt, "Nora");
		type(a, R.id.lNameEditTxt, "Person");
		type(a, R.id.passwordEditTxt, "secret1");
		TestSupport.tap(a.findViewById(R.id.doneTxt));
		awaitStart(AreYouHereActivity.class);
		// The sign-up request carried the device's Bluetooth address, which the server keeps under
		// device.bt_address.
		assertEquals("a0b1c2d3e4f5", mServer.user("nora.person@example.com").getJSONObject("device").getString("bt_address"));
	}

	@Test
	public void emailSignUpHintsAtBadInputAndRefusesTakenEmail() throws Exception {
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		// An address with no domain and empty name and password fields: each bad field is cleared
		// and given a red hint, while the password rule comes as a toast.
		type(a, R.id.mailEditTxt, "nora.person");
		TestSupport.tap(a.findViewById(R.id.doneTxt));
		EditText mail = (EditText) a.findViewById(R.id.mailEditTxt);
		assertEquals("", mail.getText().toString());
		assertEquals("Enter a valid email address", mail.getHint().toString());
		assertEquals(Color.RED, mail.getCurrentHintTextColor());
		assertEquals("Please enter your first name", ((EditText) a.findViewById(R.id.fNameEditTxt)).getHint().toString());
		assertEquals("Please enter your last name", ((EditText) a.findViewById(R.id.lNameEditTxt)).getHint().toString());
		assertEquals("Password must be at least 6 characters long and cannot contain spaces",
				ShadowToast.getTextOfLatestToast());

		type(a, R.id.mailEditTxt, "user@example.com");
		type(a, R.id.fNameEditTxt, "Pat");
		type(a, R.id.lNameEditTxt, "Again");
		type(a, R.id.passwordEditTxt, "secret1");
		TestSupport.tap(a.findViewById(R.id.doneTxt));
		TestSupport.waitFor("email-exists toast",
				() -> "Email already exists. Please sign in.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void memberSignInStoresSessionSendsPushTokenAndFetchesPicture() throws Exception {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// the first screen of the process registers for push
		TestSupport.waitFor("push registration", () -> !GCMHelper.mRegId.isEmpty());
		type(a, R.id.mailEditTxt, "user@example.com");
		type(a, R.id.passwordEditTxt, "user123");
		TestSupport.tap(a.findViewById(R.id.signInTxt));

		awaitStart(AreYouHereActivity.class);
		// The sign-in screen finishes itself after starting the home screen.
		assertTrue(a.isFinishing());
		JSONObject user = mServer.user("user@example.com");
		assertEquals(user.getString("session"), TestSupport.prefs().getString("Session", ""));
		// The session is also held in the application's static field, not only in preferences.
		assertEquals(user.getString("session"), TorvoNorApplicationClass.mSession);
		assertEquals(GCMHelper.mRegId, user.getString("push_token"));
		assertFalse(TestSupport.prefs().getAll().containsValue("user123"));
		// The profile picture is downloaded after sign-in into both the application field and the
		// profile file.
		TestSupport.waitFor("profile picture", () -> TestSupport.app().profilePicture != null && profileFile().exists());
		TestSupport.waitFor("device data", () -> mServer.user("user@example.com").getJSONObject("device").has("device_model"));
	}

	@Test
	public void wrongPasswordToastsThenOwnerLandsInTheirBusiness() throws Exception {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(a, R.id.mailEditTxt, "owner@example.com");
		// One character short of the correct password owner123, used next.
		type(a, R.id.passwordEditTxt, "owner12");
		TestSupport.tap(a.findViewById(R.id.signInTxt));
		TestSupport.waitFor("error toast", () -> "There was a problem signing in".equals(ShadowToast.getTextOfLatestToast()));
		// A failed sign-in stores no session.
		assertEquals("", TestSupport.prefs().getString("Session", ""));

		type(a, R.id.passwordEditTxt, "owner123");
		TestSupport.tap(a.findViewById(R.id.signInTxt));
		// An owner account lands in InstoreMain for its branch 101, not in AreYouHereActivity, and
		// isOwner is stored.
		Intent instore = awaitStart(InstoreMain.class);
		assertEquals("101", TestSupport.app().instoreBranchInfo.getBranchID());
		assertTrue(TestSupport.prefs().getBoolean("isOwner", false));
		assertTrue(a.isFinishing());

		// the first visit fetches and keeps the logo; Facebook connect from Settings links this account
		InstoreMain home = Robolectric.buildActivity(InstoreMain.class, instore).setup().get();
		TestSupport.waitFor("the logo kept", () -> TestSupport.app().getFilesDir().list((d, n) -> n.startsWith("largeLogo_101")).length > 0);
		// A touch-up on the bottom menu flipper comes before the tap on settingsTxt, which opens
		// InstoreProfileActivity.
		InstoreTest.touch(home.findViewById(R.id.bottomMenuFlipper), MotionEvent.ACTION_UP, 5);
		TestSupport.tap(home.findViewById(R.id.settingsTxt));
		InstoreProfileActivity settings = TestSupport.follow(InstoreProfileActivity.class).get();
		TestSupport.tap(settings.findViewById(R.id.connectFbBtn));
		TestSupport.waitFor("Facebook linked", () -> "fb.user@example.com".equals(mServer.user("owner@example.com").optString("fb_email")));
	}

	@Test
	public void forgotPasswordHintsAtBadEmailAndConfirmsTheMail() throws Exception {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// Switches the form to reset mode: the password field is hidden and the main button reads
		// Reset password.
		a.findViewById(R.id.mailNewPwd).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.passwordEditTxt).getVisibility());
		assertEquals("Reset password", ((TextView) a.findViewById(R.id.signInTxt)).getText().toString());

		type(a, R.id.mailEditTxt, "user-at-example.com");
		TestSupport.tap(a.findViewById(R.id.signInTxt));
		EditText mail = (EditText) a.findViewById(R.id.mailEditTxt);
		assertEquals("Enter a valid email address", mail.getHint().toString());
		assertEquals(Color.RED, mail.getCurrentHintTextColor());

		type(a, R.id.mailEditTxt, "user@example.com");
		TestSupport.tap(a.findViewById(R.id.signInTxt));
		// The dialog only appears once the server has answered, hence the wait.
		TestSupport.waitFor("Sent Password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sent Password", shadowOf(sent).getTitle().toString());
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted to the main looper by the button click run before the form is
		// checked back in sign-in mode.
		TestSupport.passRealTime(0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.passwordEditTxt).getVisibility());
		assertEquals("Sign In", ((TextView) a.findViewById(R.id.signInTxt)).getText().toString());
	}

	@Test
	public void facebookSignUpFromOnboardingThenFacebookSignInOfAnEmailAccount() throws Exception {
		FirstTimeRegistrationActivity f = Robolectric.buildActivity(FirstTimeRegistrationActivity.class).setup().get();
		TestSupport.tap(f.findViewById(R.id.signUpFBTxt));
		awaitStart(AreYouHereActivity.class);
		JSONObject fay = mServer.user("fb.user@example.com");
		assertEquals("fb.user@example.com", fay.getString("fb_email"));
		assertEquals(fay.getString("session"), TestSupport.prefs().getString("Session", ""));
		assertTrue(TestSupport.prefs().getBoolean("SignedInFacebook", false));
		TestSupport.waitFor("Facebook picture", () -> profileFile().exists());

		// the Facebook identity of an existing email account, on a new install: "email exists" then sign-in with the token
		TestSupport.prefs().edit().clear().commit();
		TestSupport.app().Session = TorvoNorApplicationClass.mSession = "";
		// The Facebook identity now has the email of an existing account: sign-up gets "email
		// exists", then signs in with the token and links fb_email to that account.
		System.setProperty("fb.email", "user@example.com");
		f = Robolectric.buildActivity(FirstTimeRegistrationActivity.class).setup().get();
		TestSupport.tap(f.findViewById(R.id.signUpFBTxt));
		awaitStart(AreYouHereActivity.class);
		JSONObject pat = mServer.user("user@example.com");
		assertEquals("user@example.com", pat.getString("fb_email"));
		assertEquals(pat.getString("session"), TestSupport.prefs().getString("Session", ""));
	}

	@Test
	public void facebookSignUpTheServerRefusesLeavesTheUserNotSignedInWithFacebook() throws Exception {
		// The server refuses a sign-up with an empty email, so the toast shows and
		// SignedInFacebook stays false.
		System.setProperty("fb.email", ""); // a Facebook account without an email address
		FirstTimeRegistrationActivity f = Robolectric.buildActivity(FirstTimeRegistrationActivity.class).setup().get();
		TestSupport.tap(f.findViewById(R.id.signUpFBTxt));
		TestSupport.waitFor("error toast", () -> "There was a problem registering".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.prefs().getBoolean("SignedInFacebook", false));
	}
}
