package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.prefs;
import static com.torvonor.littlecaesars.TestSupport.follow;
import static com.torvonor.littlecaesars.TestSupport.otherPhone;
import static com.torvonor.littlecaesars.TestSupport.passRealTime;
import static com.torvonor.littlecaesars.TestSupport.tap;
import static com.torvonor.littlecaesars.TestSupport.text;
import static com.torvonor.littlecaesars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Chat between the seed member Pat (user@example.com, user id 1002) and the owner of branch 101
 * (owner@example.com), each on "their own phone": the test switches the session, the chat store
 * (ChatDBSource, a process singleton), its database and the preferences between them. The store
 * polls every 30 s, so the tests fetch through the app's own fetch-now path
 * (ChatDBSource.fetchMessagesNow, what a chat push does) instead of waiting.
 */
@RunWith(AppTestRunner.class)
public class ChatTest {
	private static final String BRANCH = "101";

	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	/** Job 34: send a text, replies appear while the chat is open, the badge elsewhere, background stop. */
	@Test
	public void customerChatSendsReceivesAndCountsUnread() throws Exception {
		String owner = signIn("owner@example.com", "owner123");
		device(TestSupport.SEED_SESSION);
		ActivityController<?> store = storeScreen();
		final ChatDBSource db = ChatDBSource.getInstance(app());
		ActivityController<ChatActivity> chat = openChat(store, ChatActivity.class);
		final ListView list = (ListView) chat.get().findViewById(R.id.chatList);
		assertEquals(4, list.getAdapter().getCount());

		// no answer from the server: the message stays dimmed and unsent
		String url = System.getProperty("backend.url");
		System.setProperty("backend.url", "http://127.0.0.1:1/");
		send(chat.get(), "Are you open late?");
		passRealTime(300);
		System.setProperty("backend.url", url);
		assertEquals(0.5f, restingAlpha(lastRow(list).findViewById(R.id.chatBubbleLayout)), 0.01);

		send(chat.get(), "Two slices to go, please");
		// the sending thread stores the flag, then posts the bubble's fade-in to the main looper; the
		// row shown is read each time, as a poll's refresh may have rebuilt the rows meanwhile
		waitFor("the server's answer", () -> sentFlag("Two slices to go, please") == 1
				&& restingAlpha(lastRow(list).findViewById(R.id.chatBubbleLayout)) > 0.99f);
		assertEquals(0, sentFlag("Are you open late?"));

		// the owner answers from their phone; it shows in the open chat
		otherPhone("messages/business_sent/" + owner, "business_id=101&user_id=1002&body=Ready+in+ten+minutes!");
		db.fetchMessagesNow();
		waitFor("the reply in the open chat", () -> list.getAdapter().getCount() == 7);
		assertEquals("Ready in ten minutes!", text(lastRow(list), R.id.chatBubbleTxt));

		// elsewhere in the store the top bar counts what came after
		close(chat);
		store.resume();
		otherPhone("messages/business_sent/" + owner, "business_id=101&user_id=1002&body=See+you+soon.");
		db.fetchMessagesNow();
		final TextView badge = (TextView) store.get().findViewById(R.id.chatNewAlertTxt);
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		// in the background the store is closed: a fetch result is dropped until the app is back
		store.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		otherPhone("messages/business_sent/" + owner, "business_id=101&user_id=1002&body=It+is+ready.");
		db.fetchMessagesNow();
		passRealTime(500);
		assertEquals(8, db.getUserConversation(BRANCH).getSize());
		store.resume();
		db.fetchMessagesNow();
		waitFor("the badge after the return", () -> "2".equals(badge.getText().toString()));
	}

	/** Job 35: a picture from the picker goes up as a chat message and shows in the conversation. */
	@Test
	public void customerSendsAPictureFromThePicker() throws Exception {
		device(TestSupport.SEED_SESSION);
		ActivityController<ChatActivity> chat = openChat(storeScreen(), ChatActivity.class);
		File pic = pick(chat.get(), "patio.jpg");
		ListView list = (ListView) chat.get().findViewById(R.id.chatList);
		View row = lastRow(list);
		assertEquals(View.GONE, row.findViewById(R.id.chatBubbleTxt).getVisibility());
		assertNotNull(((ImageView) row.findViewById(R.id.chatBubbleIm)).getDrawable());
		waitFor("the upload", () -> sentFlag(pic.getPath()) == 1);

		// the owner's phone receives it as a picture message
		device(signIn("owner@example.com", "owner123"));
		final ChatDBSource db = ChatDBSource.getInstance(app());
		db.open();
		waitFor("the owner's copy", () -> db.getOwnerConversation(BRANCH, "1002").getSize() == 5);
		ChatMessage got = db.getOwnerConversation(BRANCH, "1002").getMessage(4);
		assertEquals("sent you an image", got.getBody());
		assertTrue(got.isFromUser());

		// Pat's new phone loads the picture back from the server
		device(TestSupport.SEED_SESSION);
		chat = openChat(storeScreen(), ChatActivity.class);
		final ListView again = (ListView) chat.get().findViewById(R.id.chatList);
		waitFor("Pat's history", () -> again.getAdapter().getCount() == 5);
		final ImageView im = (ImageView) row(again, 4).findViewById(R.id.chatBubbleIm);
		// the 64x48 picture itself (Robolectric gives a 100x100 stand-in for a path that is no file)
		waitFor("Pat's picture", () -> ((BitmapDrawable) im.getDrawable()).getBitmap().getWidth() == 64);
	}

	/** Job 35: a picker answer with no file behind it (a provider without a data column) sends nothing. */
	@Test
	public void pictureWithoutAFileSendsNothing() throws Exception {
		device(TestSupport.SEED_SESSION);
		ActivityController<ChatActivity> chat = openChat(storeScreen(), ChatActivity.class);
		pick(chat.get(), null);
		assertEquals(4, ((ListView) chat.get().findViewById(R.id.chatList)).getAdapter().getCount());
	}

	/** Job 36: a reward message shows the reward's state and opens it in the rewards screen. */
	@Test
	public void rewardMessageShowsItsStateAndOpensTheReward() throws Exception {
		device(TestSupport.SEED_SESSION);
		ActivityController<ChatActivity> chat = openChat(storeScreen(), ChatActivity.class);
		ListView list = (ListView) chat.get().findViewById(R.id.chatList);
		View row = lastRow(list);
		assertEquals("$5 off your next order", text(row, R.id.chatBubbleTxt));
		assertTrue(text(row, R.id.chatExpireDateTxt).startsWith("Valid until "));
		assertEquals(View.VISIBLE, row.findViewById(R.id.chatExpireDateTxt).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.chatExpireDateTxt).getVisibility());

		row.performClick();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(InstoreRewardListActivity.class.getName(), next.getComponent().getClassName());
		int tid = next.getIntExtra("com.torvonor.littlecaesars.InStoreTopBarActivity.tokenID", 0);
		assertEquals("$5 off your next order", app().getTokenById(tid).getReward());
		assertEquals(3, next.getIntExtra("com.torvonor.littlecaesars.InStoreTopBarActivity.activityType", 0));
		assertTrue(chat.get().isFinishing());
	}

	/**
	 * Job 37: the owner's hub lists the members who wrote (newest first), the tiers and the contacts;
	 * a member row opens the chat with them, a tier row the broadcast; the members receive both.
	 */
	@Test
	public void ownerHubRepliesAndBroadcastsToMembers() throws Exception {
		otherPhone("new", "email=zoe.archer@example.com&password=zoe123");
		String zoe = signIn("zoe.archer@example.com", "zoe123");
		otherPhone("messages/user_sent/" + zoe, "brid=101&body=Do+you+deliver%3F");

		device(signIn("owner@example.com", "owner123"));
		ActivityController<?> store = storeScreen();
		final ChatDBSource db = ChatDBSource.getInstance(app());
		waitFor("the owned branch", () -> db.isOwner(BRANCH));
		ActivityController<ChatOwnerActivity> hub = openChat(store, ChatOwnerActivity.class);
		Activity h = hub.get();
		assertEquals("Conversations", text(h.findViewById(R.id.topBarLayout), R.id.topBarTitle));
		ListView convs = (ListView) h.findViewById(R.id.chatConvList);
		assertEquals(2, convs.getAdapter().getCount());
		assertEquals("Zoe Archer", text(row(convs, 0), R.id.chatUserNameTxt));
		assertEquals("Do you deliver?", text(row(convs, 0), R.id.chatUserMessageTxt));
		assertEquals("silver member", text(row(convs, 1), R.id.chatUserStatusTxt));

		tap(h.findViewById(R.id.chatSearchBtn));
		assertEquals("Contacts", text(h.findViewById(R.id.topBarLayout), R.id.topBarTitle));
		ListView contacts = (ListView) h.findViewById(R.id.chatUsersList);
		EditText search = (EditText) h.findViewById(R.id.chatUsersSearchEdit);
		View root = h.findViewById(R.id.instoreRootView);
		int width = search.getWidth();
		search.requestFocus(); // the keyboard comes up: the top bar slides away, Cancel shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(-h.findViewById(R.id.topBarLayout).getHeight(), root.getPaddingTop());
		assertEquals(width - h.findViewById(R.id.chatSearchCancelTxt).getWidth(), search.getWidth());
		search.setText("PAT");
		assertEquals(1, contacts.getAdapter().getCount());
		h.findViewById(R.id.chatSearchCancelTxt).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, root.getPaddingTop());
		assertEquals(2, contacts.getAdapter().getCount());

		// a member row opens the chat with Pat; the answer is a text and a picture
		row(contacts, 0).performClick();
		assertEquals("1002", shadowOf(app()).peekNextStartedActivity().getStringExtra(ChatActivity.EXTRA_USER_ID));
		hub.pause();
		ActivityController<ChatActivity> chat = follow(ChatActivity.class);
		assertEquals("Pat Member", text(chat.get().findViewById(R.id.topBarLayout), R.id.topBarTitle));
		assertEquals(4, ((ListView) chat.get().findViewById(R.id.chatList)).getAdapter().getCount());
		send(chat.get(), "Gluten-free crust all day.");
		File pic = pick(chat.get(), "crust.jpg");
		waitFor("the owner's answers", () -> sentFlag("Gluten-free crust all day.") == 1 && sentFlag(pic.getPath()) == 1);
		close(chat);
		hub.resume();

		// a tier row opens the broadcast to that tier
		tap(h.findViewById(R.id.chatBroadcastBtn));
		ListView tiers = (ListView) h.findViewById(R.id.chatBroadcastList);
		assertEquals("2 ", text(row(tiers, 0), R.id.chatBCNumUsersTxt));
		assertEquals("0 ", text(row(tiers, 2), R.id.chatBCNumUsersTxt));
		assertEquals("1 ", text(row(tiers, 3), R.id.chatBCNumUsersTxt));
		row(tiers, 3).performClick();
		assertEquals("silver", shadowOf(app()).peekNextStartedActivity().getStringExtra(ChatActivity.EXTRA_BC_STATUS));
		hub.pause();
		chat = follow(ChatActivity.class);
		send(chat.get(), "Double punches today!");
		close(chat);
		hub.resume().pause();

		// Pat's phone: the answer, the picture (from the server) and the broadcast
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		device(TestSupport.SEED_SESSION);
		chat = openChat(storeScreen(), ChatActivity.class);
		final ListView list = (ListView) chat.get().findViewById(R.id.chatList);
		waitFor("Pat's new messages", () -> list.getAdapter().getCount() == 7);
		assertEquals("Gluten-free crust all day.", text(row(list, 4), R.id.chatBubbleTxt));
		final ImageView im = (ImageView) row(list, 5).findViewById(R.id.chatBubbleIm);
		waitFor("the owner's picture", () -> im.getDrawable() != null);
		assertEquals("Double punches today!", text(row(list, 6), R.id.chatBubbleTxt));
		assertTrue(text(row(list, 6), R.id.chatDateTxt).endsWith(" broadcast"));
	}

	/** Two chat pushes in a row fetch at once (GcmBroadcastReceiver: fetchMessagesNow): one copy each. */
	@Test
	public void backToBackFetchesStoreEachMessageOnce() throws Exception {
		String owner = signIn("owner@example.com", "owner123");
		device(TestSupport.SEED_SESSION);
		final ChatDBSource db = ChatDBSource.getInstance(app());
		db.open();
		waitFor("the stored history", () -> db.getUserConversation(BRANCH).getSize() == 4);
		otherPhone("messages/business_sent/" + owner, "business_id=101&user_id=1002&body=Table+for+two%3F");
		db.fetchMessagesNow();
		db.fetchMessagesNow();
		Thread.sleep(1500);
		passRealTime(100);
		assertEquals(5, db.getUserConversation(BRANCH).getSize());
	}

	// ------------------------------------------------------------------ helpers

	private static String signIn(String email, String password) throws Exception {
		return otherPhone("signin", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password)
				.getString("session");
	}

	/** Another phone signed in with this session: an empty chat store, database and preferences. */
	private static void device(String session) {
		ChatDBSource old = ChatDBSource.getInstance(app());
		if (old != null)
			old.close();
		TestSupport.setStatic(ChatDBSource.class, "mInstance", null);
		app().deleteDatabase("commments.db");
		prefs().edit().clear().putString("Session", session).commit();
		TorvoNorApplicationClass.mSession = session;
		app().Session = session;
	}

	/** An in-store screen of branch 101 (its gallery) with the branch as insideapp/init gives it. */
	private static ActivityController<?> storeScreen() throws Exception {
		InStore.enter(BRANCH);
		return Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra(InStoreTopBarActivity.EXTRA_FIRST_TIME, false)).setup();
	}

	/** Taps the top bar's chat button and opens the screen it starts, once the stored history is in. */
	private static <T extends Activity> ActivityController<T> openChat(ActivityController<?> from, Class<T> type)
			throws Exception {
		final ChatDBSource db = ChatDBSource.getInstance(app());
		waitFor("the chat history", () -> db.getUserConversation(BRANCH).getSize()
				+ db.getOwnerConversation(BRANCH, "1002").getSize() >= 4);
		tap(from.get().findViewById(R.id.topBarChatBtn));
		from.pause();
		return follow(type);
	}

	/** The row the list shows at this position. */
	private static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	private static void close(ActivityController<?> screen) {
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
	}

	private static void send(Activity chat, String body) {
		((EditText) chat.findViewById(R.id.chatMessageEdit)).setText(body);
		tap(chat.findViewById(R.id.chatSendBtnTxt));
	}

	/** Taps the attach button and answers the picker with a new JPEG file from the gallery (null: no file). */
	private static File pick(Activity chat, String name) throws Exception {
		File f = name == null ? null : new File(app().getCacheDir(), name);
		if (f != null)
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		Gallery.path = f == null ? null : f.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		tap(chat.findViewById(R.id.attachPicBtn));
		IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		Intent pickIntent = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		assertEquals("image/*", pickIntent.getType());
		shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		passRealTime(0);
		return f;
	}

	/** The device's media store as the picker's answer reaches it: one picture file, or one with no data column. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {path == null ? "_display_name" : "_data"});
			c.addRow(new Object[] {path == null ? "patio.jpg" : path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** wasSent of the stored row with this body, -1 when there is none. */
	private static int sentFlag(String body) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(app().getDatabasePath("commments.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("select wasSent from chatMessages where body = ?", new String[] {body});
		int flag = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		d.close();
		return flag;
	}

	private static View lastRow(ListView list) {
		return list.getChildAt(list.getChildCount() - 1);
	}

	/** The alpha a view is left at by its fill-after animation. */
	private static float restingAlpha(View v) {
		Animation a = v.getAnimation();
		if (a == null)
			return v.getAlpha();
		Transformation t = new Transformation();
		a.setStartTime(0);
		a.getTransformation(100000, t);
		return t.getAlpha();
	}
}
