package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Rewards three-list screen (InstoreTokenListActivity; nothing in the app starts it, it is started
 * here as the bottom menu starts a Rewards screen): its lists, the switch, the card buttons.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TokenListTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	/** A finger down and up at the given fraction of the view's width. */
	private static void tapAt(View v, float fraction) {
		long now = SystemClock.uptimeMillis();
		float x = v.getWidth() * fraction;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	private static View card(InstoreTokenListActivity a, String reward) {
		ListView list = (ListView) a.findViewById(R.id.lockedList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cardRewardTxt);
			if (t.getText().toString().equals(reward))
				return list.getChildAt(i);
		}
		throw new AssertionError("no card " + reward);
	}


	@Test
	public void theListsSwitchAndTheCardButtonsInviteRollAndRedeem() throws Exception {
		// the welcome reward was used on an earlier visit
		InStore.enter("101");
		Map<String, String> param = new HashMap<String, String>();
		param.put("Session", TestSupport.app().Session);
		param.put("brid", "101");
		param.put("token_code", TestSupport.app().joinTokenInfo.getTokenCode());
		assertEquals("0", JSONHelper.callFunction("insideapp/redeem", param).optString("ERR"));
		InStore.enter("101");

		// rolling with no network: the dice end, without a win
		ActivityController<InstoreTokenListActivity> offline = InStore.startScreen(InstoreTokenListActivity.class, 3);
		TestSupport.passAppTime(100);
		View dice = card(offline.get(), "Free soda");
		TestSupport.networkDown(() -> {
			dice.findViewById(R.id.cardPressedImage).performClick();
			TestSupport.waitFor("the dice to end", () -> dice.findViewById(R.id.luckyNoDiceLayout).getVisibility() == View.VISIBLE);
		});
		assertFalse(offline.get().mRedeemDialogShown);
		InStore.leave(offline);
		InStore.enter("101");

		InstoreTokenListActivity a = InStore.start(InstoreTokenListActivity.class, 3);
		TestSupport.passAppTime(100);
		View locked = a.findViewById(R.id.lockedLayout), unlocked = a.findViewById(R.id.unlockedLayout);
		ListView redeemed = (ListView) a.findViewById(R.id.redeemedList);
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE),
				Arrays.asList(unlocked.getVisibility(), locked.getVisibility(), redeemed.getVisibility()));
		assertEquals(Arrays.asList("Free soda", "Free breadsticks", "Free slice", "Free large pizza"),
				InStore.rowTexts((ListView) a.findViewById(R.id.lockedList), R.id.cardRewardTxt));
		assertEquals("Roll Dice", ((TextView) card(a, "Free soda").findViewById(R.id.bottomBtn)).getText().toString());
		assertEquals("0/3", ((TextView) card(a, "Free slice").findViewById(R.id.cardTogoTxt)).getText().toString());

		View switchView = a.findViewById(R.id.tokensSwitch);
		switchView.draw(new Canvas(Bitmap.createBitmap(switchView.getWidth(), switchView.getHeight(), Bitmap.Config.ARGB_8888)));
		tapAt(switchView, 0.9f);
		assertEquals(View.VISIBLE, redeemed.getVisibility());
		assertEquals(View.GONE, locked.getVisibility());
		TextView redeemedDate = (TextView) redeemed.getAdapter().getView(0, null, redeemed).findViewById(R.id.redeemDateTxt);
		assertTrue(redeemedDate.getText().toString(), redeemedDate.getText().toString().startsWith("redeemed on "));
		assertEquals(Arrays.asList("Free garlic knots"), InStore.rowTexts(redeemed, R.id.cardRewardTxt));

		tapAt(switchView, 0.5f);
		card(a, "Free slice").findViewById(R.id.cardPressedImage).performClick();
		TestSupport.waitFor("the invites counted", () -> "2/3".equals(
				((TextView) card(a, "Free slice").findViewById(R.id.cardTogoTxt)).getText().toString()));

		View soda = card(a, "Free soda");
		soda.findViewById(R.id.cardPressedImage).performClick();
		TestSupport.waitFor("the dice", () -> soda.findViewById(R.id.luckyDiceLayout).getVisibility() == View.VISIBLE);
		// won (the stand-in's first roll): the reward is offered at once
		TestSupport.waitFor("the won reward", () -> a.mRedeemDialogShown);
		assertEquals("Free soda", TestSupport.text(a, R.id.redeemDialogRewardTxt));
		a.onBackPressed();

		tapAt(switchView, 0.1f);
		TestSupport.passAppTime(100);
		assertEquals(View.VISIBLE, unlocked.getVisibility());
		ListView unlockedList = (ListView) a.findViewById(R.id.unlockedList);
		assertEquals(Arrays.asList(null, "Free dessert pizza", "Free soda", "$5 off your next order"),
				InStore.rowTexts(unlockedList, R.id.cardRewardTxt));
		unlockedList.getChildAt(3).findViewById(R.id.cardRewardTxt).performClick();
		TestSupport.waitFor("the reward offered", () -> a.mRedeemDialogShown);
		assertEquals("$5 off your next order", TestSupport.text(a, R.id.redeemDialogRewardTxt));
		assertEquals("being a loyal customer", TestSupport.text(a, R.id.redeemDialogDescTxt));
	}
}
