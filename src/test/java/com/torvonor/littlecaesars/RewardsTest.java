/*
 * Exercises the in-store rewards list of branch 101 and the welcome reward of branch 201 under
 * Robolectric. Opening a row flips `rewardFlipper` to the detail page (child 1). There the big
 * button either redeems the reward, sends it by SMS or rolls the dice. Results are checked on
 * screen and in the app's token list through `InStore.token`. Redeeming requests landscape, and
 * the test rotates through the activity controller so the landscape card actually shows. One test
 * seeds visits with a shifted backend clock so that an offer's countdown ends while the test
 * waits.
 */
package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Rewards screen: the grouped list, a reward's details, redeeming it, the lucky dice. */
@RunWith(AppTestRunner.class)
public class RewardsTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	/**
	 * `getChildAt` counts attached rows only, so `pos` must be a row on screen.
	 */
	private static void openRow(InstoreRewardListActivity a, int pos) {
		ListView list = (ListView) a.findViewById(R.id.rewardsList);
		list.getChildAt(pos).performClick();
	}

	@Test
	public void useItRedeemsTheRewardOnTheLandscapeCard() throws Exception {
		InStore.enter("101");
		ActivityController<InstoreRewardListActivity> c = InStore.startScreen(InstoreRewardListActivity.class, 3);
		InstoreRewardListActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.rewardsList);
		// All eight rewards in list order; row 1 has no lock icon while row 2 shows one.
		assertEquals(Arrays.asList("$5 off your next order", "Free garlic knots", "Free breadsticks", "Free soda",
				"Free dessert pizza", "Free pizza party for four", "Pizza every week for a month", "Free slice"),
				InStore.rowTexts(list, R.id.rewardTxt));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.rewardLockIm).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.rewardLockIm).getVisibility());

		openRow(a, 1);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.rewardFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Welcome Reward", TestSupport.text(a, R.id.topBarTitle));
		assertEquals("Use it", TestSupport.text(a, R.id.bigRewardButtonTxt));
		// Use it shows the redeem confirmation, and Later hides it again without redeeming.
		View redeem = a.findViewById(R.id.redeemLayout);
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		assertEquals(View.VISIBLE, redeem.getVisibility());
		a.findViewById(R.id.redeemLaterBtn).performClick();
		assertEquals(View.GONE, redeem.getVisibility());

		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		a.findViewById(R.id.redeemOKBtn).performClick();
		// Confirming only requests landscape; `rotate` applies the configuration change that makes
		// the horizontal card visible.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		InStore.rotate(c, true);
		View card = a.findViewById(R.id.horizontalRedeemCard);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Free garlic knots", TestSupport.text(a, R.id.redeemCardRewardTxt));
		assertTrue(TestSupport.text(a, R.id.redeemCardDateTxt).startsWith("Redeemed on: "));
		// The list drops from 8 rows to 7 once the server's list arrives without the redeemed
		// reward, and the "join" token is gone.
		TestSupport.waitFor("the redeemed list", () -> list.getAdapter().getCount() == 7);
		assertEquals(null, InStore.token("join"));

		// Done asks for portrait again, and after the rotation the card hides and the flipper is
		// back on the list.
		a.findViewById(R.id.redeemDoneButtonTxt).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		InStore.rotate(c, false);
		assertEquals(View.GONE, card.getVisibility());
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void sendToAFriendRedeemsTheRewardAndOpensTheSms() throws Exception {
		InStore.enter("101");
		InstoreRewardListActivity a = InStore.start(InstoreRewardListActivity.class, 3);
		// The code is read before sending because the token leaves the list once it is sent, and
		// the SMS body must carry it.
		String code = InStore.token("immediate").getTokenCode();
		openRow(a, 0);
		assertEquals("Virtual Cash", TestSupport.text(a, R.id.topBarTitle));
		assertEquals("$5 off your next order", TestSupport.text(a, R.id.bigRewardButtonTxt));
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		a.findViewById(R.id.redeemSendBtn).performClick();

		// The SMS opens as ACTION_VIEW on "sms:" with the message in `sms_body`, naming the
		// branch, the reward and a link with the code.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		assertEquals("Passing my reward at Corner Slice Pizza - Times Square - on to you - $5 off your next order"
				+ " http://www.rewards-app.example/send_to_friend?code=" + code, sms.getStringExtra("sms_body"));
		ListView list = (ListView) a.findViewById(R.id.rewardsList);
		TestSupport.waitFor("the list without the sent reward", () -> list.getAdapter().getCount() == 7);
		assertEquals(null, InStore.token("immediate"));
		// With the sent reward gone, the alert text that goes with that reward turns invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.immAlertTxt).getVisibility());
	}

	@Test
	public void aRewardMessageOpensTheRewardAndItsCountdownEndRefreshesTheList() throws Exception {
		// the seeded visits happened 2 days earlier less 12 s: the "$5 off" offer (72 h) runs out 12 s from now
		System.setProperty("backend.clock.shift", String.valueOf(-(48 * 3600 * 1000L - 12000)));
		// The finally clears the shift even if the start fails, so only the seeded visits are
		// moved in time.
		try {
			TestSupport.freshStart();
		} finally {
			System.clearProperty("backend.clock.shift");
		}
		TestSupport.storeSeedSession();
		InStore.enter("101");
		// `EXTRA_TOKEN_ID` opens the screen straight on that reward's details, as a reward message
		// does.
		Intent fromChat = InStore.intentFor(InstoreRewardListActivity.class, 3)
				.putExtra(InStoreTopBarActivity.EXTRA_TOKEN_ID, InStore.token("immediate").getTokenId());
		InstoreRewardListActivity a = Robolectric.buildActivity(InstoreRewardListActivity.class, fromChat).setup().get();
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.rewardFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Virtual Cash", TestSupport.text(a, R.id.topBarTitle));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bigRewardTimeLeftTxt).getVisibility());

		// The wait covers the roughly 12 s left on the offer; at its end the list reloads without
		// the reward and the title returns to Rewards.
		TestSupport.waitFor("the list refreshed at the end", () -> flipper.getDisplayedChild() == 0);
		assertEquals(null, InStore.token("immediate"));
		assertEquals(7, ((ListView) a.findViewById(R.id.rewardsList)).getAdapter().getCount());
		assertEquals("Rewards", TestSupport.text(a, R.id.topBarTitle));
	}

	@Test
	public void aFreshRewardIsOfferedOnEnteringTheBranch() throws Exception {
		// joining club 2 by entering its branch unlocks its welcome reward
		TestSupport.app().startInStore(new BranchInfo("201", "", "#6a1b9a"), Robolectric.buildActivity(Activity.class).setup().get());
		InstoreMain home = TestSupport.follow(InstoreMain.class).get();
		// Waits for the click listener as well as the flag, so the tap on OK reaches a wired
		// button.
		TestSupport.waitFor("the fresh reward", () -> home.mRedeemDialogShown && home.findViewById(R.id.redeemDialogOKBtn).hasOnClickListeners());
		assertEquals("10 free game tokens", TestSupport.text(home, R.id.redeemDialogRewardTxt));
		assertEquals("joining our loyalty club", TestSupport.text(home, R.id.redeemDialogDescTxt));
		home.findViewById(R.id.redeemDialogOKBtn).performClick();
		// Accepting the fresh reward redeems it and, as in the list screen, asks for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
		// the server's list comes back with the welcome reward (its first token) redeemed
		TestSupport.waitFor("the reward redeemed", () -> InStore.token("join") == null && TestSupport.app().instoreTokenList.size() > 0);
	}

	@Test
	public void theDiceWinOnceAndLoseOnTheNextVisit() throws Exception {
		// The branch is kept for the instant check-in that later records a new visit.
		BranchInfo br = InStore.enter("101");
		ActivityController<InstoreRewardListActivity> c = InStore.startScreen(InstoreRewardListActivity.class, 3);
		InstoreRewardListActivity a = c.get();
		// Row 3 is the lucky reward, whose button rolls the dice instead of redeeming.
		openRow(a, 3);
		assertEquals("Lucky Reward", TestSupport.text(a, R.id.topBarTitle));
		assertEquals("Roll dice", TestSupport.text(a, R.id.bigRewardButtonTxt));
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rollDiceLayout).getVisibility());
		View result = a.findViewById(R.id.diceResultTxt1);
		TestSupport.waitFor("the result", () -> result.getVisibility() == View.VISIBLE);
		assertEquals("You Won!", TestSupport.text(a, R.id.diceResultTxt1));
		// 4 s after the result, the dice layout hides; a win leaves the "randomwalkin" token
		// unlocked with Use it on the button.
		TestSupport.passAppTime(4000);
		assertEquals(View.GONE, a.findViewById(R.id.rollDiceLayout).getVisibility());
		assertEquals("Use it", TestSupport.text(a, R.id.bigRewardButtonTxt));
		assertEquals(TokenInfo.STATUS_UNLOCKED, InStore.token("randomwalkin").getStatus());

		// redeemed, then a visit on another day lets the next lucky token roll
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		// Redeeming the win replaces the token with a new locked one, and a visit through the
		// check-in then allows another roll.
		a.findViewById(R.id.redeemOKBtn).performClick();
		TestSupport.waitFor("the new lucky token", () -> InStore.token("randomwalkin").getStatus() == TokenInfo.STATUS_LOCKED);
		CheckInActivity.doInstantCheckIn(br, a.findViewById(R.id.instoreRootView));
		TestSupport.waitFor("the visit", () -> InStore.token("randomwalkin").isCanRoll());
		// Leaves the branch, so the next screen is a new activity.
		InStore.leave(c);

		a = InStore.start(InstoreRewardListActivity.class, 3);
		openRow(a, 3);
		a.findViewById(R.id.bigRewardButtonTxt).performClick();
		// A loss shows the second result view while the first reads "No dice!".
		View lost = a.findViewById(R.id.diceResultTxt2);
		TestSupport.waitFor("the result", () -> lost.getVisibility() == View.VISIBLE);
		assertEquals("No dice!", TestSupport.text(a, R.id.diceResultTxt1));
		TestSupport.passAppTime(4000);
		// After a loss the screen returns to the list and the lucky token stays locked.
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.rewardFlipper)).getDisplayedChild());
		assertEquals(View.GONE, a.findViewById(R.id.rollDiceLayout).getVisibility());
		assertEquals(TokenInfo.STATUS_LOCKED, InStore.token("randomwalkin").getStatus());
	}
}
