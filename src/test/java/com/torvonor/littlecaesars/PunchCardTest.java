/*
 * Drives the punch card screen of branch 201 under Robolectric by entering the branch, starting
 * the list screen and playing the QR scanner's part. The test catches the scanner intent the app
 * starts and hands a result back through `receiveResult`. Results are checked on the grid cells,
 * read by position, and in the app's in-store punch card list. A system property shifts the
 * backend clock so that repeated punches fall in different hours, and `tearDown` clears it after
 * every test.
 */
package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.google.zxing.client.android.CaptureActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Punch Card screen of a QR branch: the grid of visits, punching it with the scanner, a full card. */
@RunWith(AppTestRunner.class)
public class PunchCardTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so a clock shift set in the last-punch test never reaches
		// later tests.
		System.clearProperty("backend.clock.shift");
	}

	/**
	 * `getChildAt` only sees cells that are laid out and returns null past them, so `pos` must be
	 * an attached cell or the chained `findViewById` throws.
	 */
	private static View cell(PunchCardListActivity a, int pos, int id) {
		return ((GridView) a.findViewById(R.id.punchcardGrid)).getChildAt(pos).findViewById(id);
	}

	/** Taps a visit of the grid and hands the scanner's result back. */
	private static void scan(PunchCardListActivity a, int pos, String code) throws Exception {
		cell(a, pos, R.id.visitPressIm).performClick();
		// Lets the app's clock move 100 ms so the tap's follow-up work can start the scanner
		// before its intent is read.
		TestSupport.passAppTime(100);
		// Reading the started intent also removes it from the queue, so each scan sees only its
		// own scanner launch.
		Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		assertEquals("QR_CODE_MODE", scanner.getStringExtra("SCAN_MODE"));
		// Answers the request as the scanner would, with RESULT_OK and the scanned text under
		// SCAN_RESULT.
		shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static String dialogAfterScan(PunchCardListActivity a, int pos, String code) throws Exception {
		// Without the reset, an earlier dialog would satisfy the wait at once and its message
		// would be returned instead.
		ShadowAlertDialog.reset();
		scan(a, pos, code);
		TestSupport.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aScannedQrCodePunchesTheCardOnceAVisit() throws Exception {
		InStore.enter("201");
		PunchCardListActivity a = InStore.start(PunchCardListActivity.class, 1);
		// The card asks for 6 purchases, and the grid has one cell per visit, with the "use it"
		// marker on the first.
		assertEquals("Complete 6 purchases and receive", TestSupport.text(a, R.id.numVisitsTxt));
		assertEquals("One hour of free play", TestSupport.text(a, R.id.cardRewardTxt));
		assertEquals(6, ((GridView) a.findViewById(R.id.punchcardGrid)).getAdapter().getCount());
		assertEquals(View.VISIBLE, cell(a, 0, R.id.visitUseIt).getVisibility());

		scan(a, 0, "QR-PIXEL-201");
		// After a good scan, cell 0 shows its stamp, the marker moves to cell 1 and the cell's
		// index text hides.
		TestSupport.waitFor("the stamp", () -> cell(a, 0, R.id.visitBGIm).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, cell(a, 1, R.id.visitUseIt).getVisibility());
		assertEquals(View.GONE, cell(a, 0, R.id.visitIdxTxt).getVisibility());
		assertEquals(1, TestSupport.app().instorePunchCardList.get(0).getReached());

		// An immediate second scan is refused by the time rule, and a code for another branch is
		// rejected, so the reached count stays 1.
		assertEquals("Cards can only be punched every so often.", dialogAfterScan(a, 1, "QR-PIXEL-201"));
		assertEquals("Sorry, incorrect QR code", dialogAfterScan(a, 1, "QR-PAGES-401"));
		assertEquals(1, TestSupport.app().instorePunchCardList.get(0).getReached());
	}

	@Test
	public void theLastPunchShowsTheCardsRewardToRedeem() throws Exception {
		InStore.enter("201");
		PunchCardListActivity a = InStore.start(PunchCardListActivity.class, 1);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.punchcardFlipper);
		for (int i = 0; i < 6; i++) {
			// Shifts the backend clock by i × 61 minutes: for example, i = 1 gives 3,660,000 ms,
			// so each punch lands just over an hour after the one before.
			System.setProperty("backend.clock.shift", String.valueOf(i * 61 * 60 * 1000L)); // a visit an hour
			final int punched = i + 1;
			scan(a, i, "QR-PIXEL-201");
			// The sixth punch is seen as the flipper moving to its reward page (child 1); earlier
			// punches are seen as the new stamp. `punched` is a final copy so the lambda can
			// capture it.
			TestSupport.waitFor("punch " + punched, () -> punched == 6 ? flipper.getDisplayedChild() == 1
					: cell(a, punched - 1, R.id.visitBGIm).getVisibility() == View.VISIBLE);
		}
		assertEquals("High five!", TestSupport.text(a, R.id.bigRewardTitleTxt));
		assertEquals("You've just completed your punch card", TestSupport.text(a, R.id.bigRewardDescTxt));
		TextView useIt = (TextView) a.findViewById(R.id.bigRewardButtonTxt);
		assertEquals("Use it", useIt.getText().toString());

		PunchCardInfo full = TestSupport.app().instorePunchCardList.get(0);
		// The full card is unlocked; Use it and then OK redeem it, and the list still holds one
		// card, now locked and reset to 0 visits.
		assertEquals(TokenInfo.STATUS_UNLOCKED, full.getStatus());
		useIt.performClick();
		a.findViewById(R.id.redeemOKBtn).performClick();
		TestSupport.waitFor("the card redeemed", () -> TestSupport.app().instorePunchCardList.size() == 1
				&& TestSupport.app().instorePunchCardList.get(0).getStatus() == TokenInfo.STATUS_LOCKED);
		assertEquals(0, TestSupport.app().instorePunchCardList.get(0).getReached());
	}
}
