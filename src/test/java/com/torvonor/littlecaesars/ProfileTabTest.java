/*
 * Tests the Profile tab, opened signed in; setUp also waits for valid memberships so that the club
 * count can load. The editing tests go through EditProfileActivity: the type helper fills the
 * three password fields and presses save, and each test then checks the toast, the stored
 * preferences, whether the screen finished and the server's signin answer. The check-in test
 * chooses method 2 in TriStateActivity, then checks that every scheduled alarm is gone and
 * locateMeThread is cleared. It also checks that the sharing switch in EditWalkinsActivity stores
 * a boolean preference. shownPage picks out the pager page that is on screen.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the Profile tab, editing the profile, the check-in method and walk-in sharing. */
@RunWith(AppTestRunner.class)
public class ProfileTabTest {
	/**
	 * Rebuilt by setUp for every test.
	 */
	private MyProfileActivity profile;

	@Before
	public void setUp() throws Exception {
		profile = Tabs.openSignedIn(R.id.profile_image, MyProfileActivity.class);
		TestSupport.waitFor("memberships", () -> app().membershipsIsValid);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Writes next into both the new and the confirm field, so they always match; an empty next
	 * leaves only the current password typed.
	 */
	private static void type(EditProfileActivity edit, String current, String next) {
		((TextView) edit.findViewById(R.id.curPwdEdit)).setText(current);
		((TextView) edit.findViewById(R.id.newPwdEdit)).setText(next);
		((TextView) edit.findViewById(R.id.conPwdEdit)).setText(next);
		// Saving runs synchronously up to the toast or finish, so callers can assert right after
		// this returns.
		edit.findViewById(R.id.saveBtn).performClick();
	}

	@Test
	public void profileShowsUserAndEditsProfile() throws Exception {
		assertEquals("Pat Member", text(profile.findViewById(R.id.userNameTxt)));
		TestSupport.waitFor("clubs counted", () -> "1".equals(text(profile.findViewById(R.id.numOfClubs))));
		profile.findViewById(R.id.editProfileLayout).performClick();
		EditProfileActivity edit = TestSupport.follow(EditProfileActivity.class).get();
		assertEquals("user@example.com", text(edit.findViewById(R.id.mailEdit)));
		((TextView) edit.findViewById(R.id.firstNameEdit)).setText("Patricia");

		type(edit, "wrong", "secret77");
		// A wrong current password keeps the screen open, and the typed first name "Patricia" is
		// not saved.
		assertEquals("Incorrect password!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("Pat", prefs().getString("FirstName", ""));

		type(edit, "user123", "secret77");
		assertTrue(edit.isFinishing());
		assertEquals("Patricia", prefs().getString("FirstName", ""));
		// No preference may hold the new password as a value.
		assertFalse(prefs().getAll().containsValue("secret77"));
		final Map<String, String> param = new HashMap<String, String>();
		param.put("email", "user@example.com");
		param.put("password", "secret77");
		// Polls, because the password reaches the server asynchronously; "0" in ERR means signin
		// accepted secret77.
		TestSupport.waitFor("new password on the server",
				() -> "0".equals(JSONHelper.callFunction("signin", param, true).getString("ERR")));

		// only the current password typed: saved, and that password still opens the next change
		profile.findViewById(R.id.editProfileLayout).performClick();
		edit = TestSupport.follow(EditProfileActivity.class).get();
		// An empty new password still saves; the following change, made with secret77, proves the
		// password was left as it was.
		type(edit, "secret77", "");
		assertTrue(edit.isFinishing());
		profile.findViewById(R.id.editProfileLayout).performClick();
		edit = TestSupport.follow(EditProfileActivity.class).get();
		type(edit, "secret77", "secret88");
		assertTrue(edit.isFinishing());
	}

	@Test
	public void editProfileRefusesUnmatchedPasswordsAndInvalidEmail() throws Exception {
		profile.findViewById(R.id.editProfileLayout).performClick();
		EditProfileActivity edit = TestSupport.follow(EditProfileActivity.class).get();
		((TextView) edit.findViewById(R.id.newPwdEdit)).setText("secret77");
		((TextView) edit.findViewById(R.id.conPwdEdit)).setText("secret78");
		edit.findViewById(R.id.saveBtn).performClick();
		// Unequal new and confirm passwords are refused with a toast before anything is sent.
		assertEquals("Password does not match!", ShadowToast.getTextOfLatestToast());

		TextView mail = (TextView) edit.findViewById(R.id.mailEdit);
		mail.setText("user@example");
		edit.findViewById(R.id.saveBtn).performClick();
		// An invalid email empties the field, keeps the screen open and leaves the stored Email
		// untouched.
		assertEquals("", text(mail));
		assertFalse(edit.isFinishing());
		assertEquals("user@example.com", prefs().getString("Email", ""));
	}

	@Test
	public void checkInMethodSwitchesLocationServicesAndWalkinSharingIsStoredPerClub() throws Exception {
		assertEquals("No click", text(profile.findViewById(R.id.checkInStateTxt)));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Under the default method, a scheduled alarm and a running locateMeThread are both
		// expected.
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty()); // the location watchdog
		assertTrue(app().locateMeThread != null);

		profile.findViewById(R.id.oneClickDotsLayout).performClick();
		TriStateActivity tri = TestSupport.follow(TriStateActivity.class).get();
		final ViewPager pager = (ViewPager) tri.findViewById(R.id.viewPager);
		// false jumps straight to page 2 without smooth scrolling.
		pager.setCurrentItem(2, false); // swiped to "Two clicks"
		// The pager lays its pages out only after the change, hence the wait.
		TestSupport.waitFor("third page shown", () -> pager.getChildCount() > 0 && shownPage(pager) != null);
		assertEquals(View.VISIBLE, tri.findViewById(R.id.ThreeDotsRightLayout).getVisibility());
		shownPage(pager).findViewById(R.id.selectBtn).performClick();
		assertEquals(2, prefs().getInt("CheckInMethod", 0));
		assertTrue(tri.isFinishing());
		// Choosing method 2 must cancel every scheduled alarm and drop the locate thread.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertNull(app().locateMeThread);

		profile.findViewById(R.id.postWalkinsLayout).performClick();
		EditWalkinsActivity walkins = TestSupport.follow(EditWalkinsActivity.class).get();
		final ListView list = (ListView) walkins.findViewById(android.R.id.list);
		TestSupport.waitFor("club rows", () -> list.getChildCount() == 1);
		assertEquals("Corner Slice Pizza", text(list.getChildAt(0).findViewById(R.id.spotName)));
		Switch share = (Switch) list.getChildAt(0).findViewById(R.id.toggleFb);
		assertFalse(share.isChecked());
		share.performClick();
		// The switch writes its preference as soon as it is clicked; the default false means an
		// absent key reads as off.
		assertTrue(prefs().getBoolean("fbWalkin1", false));
	}

	/** The pager page in view (the one scrolled to and laid out), or null. */
	private static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A page counts as shown when it has a width and its left edge equals the pager's
			// scroll; with pages 320 wide, page 2 sits at 640 when scrollX is 640. Since scrollX
			// must be above 0, page 0 never matches.
			if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX() && pager.getScrollX() > 0)
				return page;
		}
		// Null lets the waitFor in the test keep polling until layout has finished.
		return null;
	}
}
