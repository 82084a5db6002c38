package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import backendstub.BackendServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Shared test plumbing: the backend stand-in pointed at by the backend.url setting, the app's
 * process-wide statics put back as at a new process start, waiting for the app's threads, taps on
 * views that react to touches (UtilFunctions.buttonEffect), and screenshots.
 */
public final class TestSupport {
	/** The seed user's session (stubs/data/seed.json). */
	public static final String SEED_SESSION = "seed-session-user";

	private TestSupport() {
	}

	/**
	 * A fresh process: the backend stand-in reset to its seed and the setting pointed at it, and the
	 * statics that outlive an Application in one JVM cleared. One picture file is decoded here, on the
	 * main thread, before the app starts: with native graphics, the host (Robolectric's native runtime)
	 * sets up its JNI class references at the first decode from a file, and that set-up is not
	 * thread-safe; made by an ImageLoader worker while the main thread drew, it aborted the test JVM
	 * ("JniConstants: Class not found: java/nio/FloatBuffer").
	 */
	public static BackendServer freshStart() {
		firstDecode();
		BackendServer server = BackendServer.shared();
		server.reset();
		System.setProperty("backend.url", server.baseUrl());
		setStatic(ChatDBSource.class, "mInstance", null);
		setStatic(ImageLoader.class, "sInstance", null);
		setStatic(FacebookHelper.class, "currentSession", null);
		com.facebook.Session.setActiveSession(null);
		TorvoNorApplicationClass.mSession = "";
		TorvoNorApplicationClass.firstAct = true;
		GCMHelper.mRegId = "";
		return server;
	}

	/**
	 * The end of a test (AppTestRunner runs it after each one): the app's worker threads may still be
	 * running and post to the main looper after Robolectric has reset it; run in the next test, or
	 * while Robolectric sets it up, such a Runnable acts on this test's Application and views (an NPE in
	 * sendBroadcast and one in a layout pass were seen). So: stop the app's pollers (location, chat),
	 * let the rest finish, i.e. wait until 50 ms pass with nothing new posted (2 s at most), and drop
	 * what they posted.
	 */
	public static void quiesce() throws Exception {
		app().stopLocationServices();
		ChatDBSource chat = (ChatDBSource) getStatic(ChatDBSource.class, "mInstance");
		if (chat != null)
			chat.close();
		dropPosts();
	}

	private static void dropPosts() throws InterruptedException {
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		for (int round = 0; round < 40; round++) {
			queue.reset();
			Thread.sleep(50);
			if (queue.internalGetSize() == 0)
				return;
		}
	}

	/** A test step that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs step with the network down (the backend setting pointed at a closed port), then goes back online. */
	public static void networkDown(Step step) throws Exception {
		String server = System.getProperty("backend.url");
		System.setProperty("backend.url", "http://127.0.0.1:9/");
		try {
			step.run();
		} finally {
			System.setProperty("backend.url", server);
		}
	}

	private static void firstDecode() {
		try {
			File png = File.createTempFile("first-decode", ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(png.getPath());
			png.delete();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** freshStart() with the seed user signed in. */
	public static BackendServer signedInStart() {
		BackendServer server = freshStart();
		storeSeedSession();
		return server;
	}

	/** Signs the seed user in as a stored session does (the prefs the app reads at start). */
	public static void storeSeedSession() {
		prefs().edit().putString("Session", SEED_SESSION).putString("FirstName", "Pat")
				.putString("LastName", "Member").putString("Email", "user@example.com")
				.putString("Password", "user123").commit();
		TorvoNorApplicationClass.mSession = SEED_SESSION;
		app().Session = SEED_SESSION;
	}

	public static TorvoNorApplicationClass app() {
		return (TorvoNorApplicationClass) RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Waits (30 s of real time at most) until the condition holds while the app's time runs on as on
	 * a device: each round the main looper's clock moves on by the real time that passed (delayed posts,
	 * timers, animations fall due as the app's worker threads and the server answer at their real
	 * pace). A condition that throws a RuntimeException (a list a worker thread is still filling) does
	 * not hold yet.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long start = System.currentTimeMillis(), last = start;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (holds(condition))
				return;
			if (now - start > 30000)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	private static boolean holds(Callable<Boolean> condition) throws Exception {
		try {
			return Boolean.TRUE.equals(condition.call());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Lets ms of real time pass for the app's worker threads (the server's answers); the main looper
	 * runs what falls due meanwhile, but its clock stands still.
	 */
	public static void passRealTime(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the main looper's clock on by ms (animations, delayed posts), worker threads running meanwhile. */
	public static void passAppTime(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(2);
		}
	}

	/** A finger down and up on the view: what a tap does to a view wired by UtilFunctions.buttonEffect. */
	public static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the screen the app started last (null when there is none). */
	public static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Builds (setup) the screen the app started last, which must be of the given class. */
	public static <T extends Activity> ActivityController<T> follow(Class<T> screen) {
		Intent next = next();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	public static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * A backend call from another phone (not through the app): POSTs the form to api2/user/PATH;
	 * the stand-in must accept it (ERR "0"). Returns its answer.
	 */
	public static JSONObject otherPhone(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "api2/user/" + path)
				.openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		JSONObject res = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals("0", res.optString("ERR"));
		return res;
	}

	/** Draws the activity's window (720x1280) into target/screens/NAME.png. */
	public static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = 720, h = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static Object getStatic(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
