package com.torvonor.littlecaesars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import backendstub.BackendServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;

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
	 * statics that outlive an Application in one JVM cleared.
	 */
	public static BackendServer freshStart() {
		BackendServer server = BackendServer.shared();
		server.reset();
		System.setProperty("backend.url", server.baseUrl());
		ChatDBSource chat = (ChatDBSource) getStatic(ChatDBSource.class, "mInstance");
		if (chat != null)
			chat.close();
		setStatic(ChatDBSource.class, "mInstance", null);
		setStatic(ImageLoader.class, "sInstance", null);
		setStatic(FacebookHelper.class, "currentSession", null);
		com.facebook.Session.setActiveSession(null);
		TorvoNorApplicationClass.mSession = "";
		TorvoNorApplicationClass.firstAct = true;
		GCMHelper.mRegId = "";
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

	/** Runs the main looper (and lets worker threads run) until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time, letting the app's worker threads run meanwhile. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up on the view: what a tap does to a view wired by UtilFunctions.buttonEffect. */
	public static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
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
