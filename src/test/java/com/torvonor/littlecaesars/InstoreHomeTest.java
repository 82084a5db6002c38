package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.InstoreTest.*;
import static com.torvonor.littlecaesars.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-store home of branch 101 for the seed user once insideapp/init has answered, and its picture. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstoreHomeTest {
	@Before
	public void setUp() {
		signedInStart();
	}

	@Test
	public void homeShowsTheBranchAfterInit() throws Exception {
		final InstoreMain a = openHome();
		assertEquals(BRANCH, text(a, R.id.topBarTitle));
		assertEquals("1535 Broadway, New York, NY 10036", text(a, R.id.userDetailsAddressTxt));
		assertEquals("115 ft", text(a, R.id.userDetailsdistTxt));
		assertEquals("Pat Member", text(a, R.id.userNameTxt));
		// silver: the visits left to gold, pages silver / gold / platinum with their dots
		assertEquals("Gold", text(a, R.id.nextStatusTxt));
		assertEquals("1", text(a, R.id.remainingVisitsTxt));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.rewardsPager)).getAdapter().getCount());
		assertEquals(3, ((ViewGroup) a.findViewById(R.id.rewardsDotsLayout)).getChildCount());
		assertEquals("Rated by 1 loyal member", text(a, R.id.numReviewsTxt));
		// reviews, gallery, then one row per social link of the club
		assertEquals(2 + 5, ((ViewGroup) a.findViewById(R.id.bottomLinearLayout)).getChildCount());
		waitFor("the photo thumbnails", () -> shown(a, R.id.picPreviewLayout));

		// for the picture: the finished splash fade (kept by fillAfter) would be replayed from its
		// start by a fresh draw, and no "spotted" popup (LocateMe) over the address row
		a.findViewById(R.id.splashLayout).clearAnimation();
		a.disableSpottedPopup();
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		while (a.findViewById(R.id.spottedLayout) != null)
			content.removeView(a.findViewById(R.id.spottedLayout));
		screenshot(a, "instore_home");
	}
}
