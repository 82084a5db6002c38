package com.torvonor.littlecaesars;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test plumbing of the in-store screens: entering a branch as the app does (startInStore, then
 * InstoreMain's own insideapp/init) and starting an in-store screen as
 * InStoreTopBarActivity.startInstoreActivity does.
 */
final class InStore {
	private InStore() {
	}

	/**
	 * The signed-in user enters branch brid as the app does from outside it (a push, the spotted
	 * popup): startInStore, and the InstoreMain it starts fills app.instoreSiteInfo, the branch and
	 * its tokens from its own insideapp/init and builds the home (check-in card, on-site message, ...);
	 * then the user moves on to another in-store screen (the home is paused and stopped).
	 */
	static BranchInfo enter(String brid) throws Exception {
		TestSupport.app().startInStore(new BranchInfo(brid, "", "#c62828"), null);
		ActivityController<InstoreMain> home = TestSupport.follow(InstoreMain.class);
		shadowOf(TestSupport.app()).clearNextStartedActivities(); // Robolectric lists it as started for a result too
		ViewPager rewards = (ViewPager) home.get().findViewById(R.id.rewardsPager);
		TestSupport.waitFor("the home built from insideapp/init", () -> rewards.getAdapter() != null);
		TestSupport.passAppTime(1000); // on site, the home shows its on-site message now and refreshes the tokens
		TestSupport.waitFor("the home's refresh", () -> !ReflectionHelpers.<Boolean>getField(home.get(), "mIsRefreshing"));
		home.pause().stop();
		return home.get().getBranchInfo();
	}

	/** The in-store screen of the given type, started as the bottom menu starts it. */
	static <T extends InStoreTopBarActivity> T start(Class<T> screen, int actType) {
		return startScreen(screen, actType).get();
	}

	static <T extends InStoreTopBarActivity> ActivityController<T> startScreen(Class<T> screen, int actType) {
		return Robolectric.buildActivity(screen, intentFor(screen, actType)).setup();
	}

	static Intent intentFor(Class<?> screen, int actType) {
		Intent intent = new Intent(TestSupport.context(), screen);
		intent.putExtra(InStoreTopBarActivity.EXTRA_FIRST_TIME, false);
		intent.putExtra(InStoreTopBarActivity.EXTRA_ACTIVITY_TYPE, actType);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	/**
	 * The app's token of that type, redeemed ones aside; null also while a worker thread is still
	 * filling a new list.
	 */
	static TokenInfo token(String type) {
		try {
			for (TokenInfo t : new ArrayList<TokenInfo>(TestSupport.app().instoreTokenList))
				if (t != null && t.getTokenType().equals(type) && t.getStatus() != TokenInfo.STATUS_REDEEMED)
					return t;
		} catch (RuntimeException e) {
			// the list changed under us
		}
		return null;
	}

	/** The screen is left for another one (paused, stopped and gone). */
	static void leave(ActivityController<?> c) {
		c.pause().stop().destroy();
	}

	/** Turns the device to landscape (true) or portrait: what the activity hears of a rotation. */
	static void rotate(ActivityController<?> c, boolean landscape) {
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		c.configurationChange();
	}

	/** The texts of a list's rows, as the list shows them (view of each position). */
	static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(textId);
			texts.add(t == null ? null : t.getText().toString());
		}
		return texts;
	}
}
