/*
 * Plays push delivery by broadcasting a GCM RECEIVE intent whose "android" extra is JSON holding
 * the alert and a payload of type, branch 101, name and colour. The test then idles the main
 * looper so the receiver runs. In the background test the receiver starts `GcmIntentService`,
 * which the test runs by hand before checking the posted notification and where its tap leads. In
 * the foreground test a faked running task puts the sign-in screen on top, so each push acts
 * inside the app instead. `ownerReplies` posts a message as the branch owner from a second phone,
 * which gives the chat push something new to fetch.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.CoreSteps.awaitStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import backendstub.BackendServer;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 38 and 39: a push while the app is in the background posts a notification whose tap opens
 * the branch in-store (or its chat); in the foreground an offer shows the live-offer dialog and a
 * chat push fetches the new messages at once.
 */
@RunWith(AppTestRunner.class)
public class PushTest {
	private BackendServer mServer;

	@Before
	public void setUp() {
		// Keeps the backend server so the test can read the signed-in user's id for the owner's
		// reply.
		mServer = CoreSteps.signedInPhone();
	}

	/** What the device hands the app for a push from branch 101: the payload as JSON under "android". */
	private static void push(String typ, String alert) throws Exception {
		JSONObject extra = new JSONObject().put("typ", typ).put("brid", "101").put("brnm", "Midtown").put("clr", "#d32f2f");
		// The category is the app's package, so the broadcast reaches this app's GCM receiver.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(TestSupport.app().getPackageName())
				.putExtra("android", new JSONObject().put("alert", alert).put("extra", extra).toString());
		// Sent as an ordered broadcast, as GCM messages arrive; idling the main looper then runs
		// the receiver before the caller checks anything.
		TestSupport.app().sendOrderedBroadcast(i, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backgroundPushPostsNotificationWhoseTapOpensTheBranchOrItsChat() throws Exception {
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		String label = TestSupport.app().getApplicationInfo().loadLabel(TestSupport.app().getPackageManager()).toString();
		for (String typ : new String[] {"liv", "chat"}) {
			push(typ, "Two slices for one, today only " + typ);
			// The receiver hands the work to `GcmIntentService`; `handleIntent` then runs it
			// synchronously on this thread.
			Intent work = shadowOf(TestSupport.app()).getNextStartedService();
			assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
			Robolectric.buildIntentService(GcmIntentService.class, work).handleIntent();

			// The notification id tells the types apart: 5 for a chat push and 4 for an offer.
			Notification n = shadowOf(nm).getNotification(typ.equals("chat") ? 5 : 4);
			assertEquals(label, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Two slices for one, today only " + typ, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
			// Sending the content intent stands for the user's tap; only the chat push sets
			// `startChat`, and both select branch 101.
			n.contentIntent.send();
			Intent instore = awaitStart(InstoreMain.class);
			assertEquals(typ.equals("chat"), instore.getBooleanExtra("startChat", false));
			assertEquals("101", TestSupport.app().instoreBranchInfo.getBranchID());
		}
	}

	@Test
	public void foregroundChatPushFetchesAtOnceAndOfferShowsTheLiveOfferDialog() throws Exception {
		SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = screen.getComponentName();
		// A single running task with the sign-in screen on top lets the app's foreground check see
		// itself in front.
		shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		final ChatDBSource chat = ChatDBSource.getInstance(TestSupport.app());
		// Waits for the chat history to load first, so the later check on the last message can
		// only pass once the new reply is fetched.
		TestSupport.waitFor("chat history", () -> chat.getUserConversation("101").hasMessages());

		ownerReplies(mServer.user("user@example.com").getString("id"), "Your table is ready");
		push("chat", "New message from Midtown");
		// The chat push fetches the owner's reply at once, with no notification step.
		TestSupport.waitFor("the reply", () -> "Your table is ready".equals(chat.getUserConversation("101").getLastMessageBody()));

		push("liv", "Happy hour until 6");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Live Offer", shadowOf(offer).getTitle().toString());
		assertEquals("Happy hour until 6", shadowOf(offer).getMessage().toString());
		// The negative button dismisses the offer, and `passRealTime(0)` lets the dismissal run
		// before `isShowing` is checked.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.passRealTime(0);
		assertFalse(offer.isShowing());
		push("bday", "A free dessert on your birthday");
		offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Birthday special", shadowOf(offer).getTitle().toString());
		// The positive button of the birthday dialog opens branch 101 in-store and finishes the
		// screen that was on top.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStart(InstoreMain.class);
		assertEquals("101", TestSupport.app().instoreBranchInfo.getBranchID());
		assertTrue(screen.isFinishing());
		// The started-service queue is empty, so the foreground pushes did not go through
		// `GcmIntentService`.
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());
	}

	/** The branch owner answers from their own phone, straight to the stand-in. */
	private static void ownerReplies(String userId, String body) throws Exception {
		// The owner's session comes from signing in on the other phone, and the message is posted
		// under it.
		String session = TestSupport.otherPhone("signin", "email=owner%40example.com&password=owner123").getString("session");
		// Spaces in the body become '+' for the form-encoded request.
		TestSupport.otherPhone("messages/business_sent/" + session, "brid=101&user_id=" + userId + "&body=" + body.replace(' ', '+'));
	}
}
