package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import backendstub.BackendServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test plumbing of the tab screens: reaching a tab by its tab bar, and time that passes. */
final class Tabs {
	private Tabs() {
	}

	/** The intent a tab screen is started with by the tab bar. */
	static Intent tabIntent(Class<? extends Activity> screen, int actType) {
		return new Intent(TestSupport.context(), screen).putExtra("ActType", actType).putExtra("firstTime", false)
				.putExtra("showMenu", true);
	}

	/**
	 * Taps the tab on a tab screen (the Areas tab, or the Profile tab to reach the Areas tab) and
	 * starts the screen it asks for.
	 */
	static <T extends Activity> T open(int tabId, Class<T> screen) throws Exception {
		Activity from = tabId == R.id.areas_image
				? Robolectric.buildActivity(MyProfileActivity.class, tabIntent(MyProfileActivity.class, 3)).setup().get()
				: Robolectric.buildActivity(AreasListActivity.class, tabIntent(AreasListActivity.class, 4)).setup().get();
		TestSupport.tap(from.findViewById(tabId));
		return follow(screen);
	}

	/** Starts the activity the app started last, which must be of the given class. */
	static <T extends Activity> T follow(Class<T> screen) {
		Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Lets looper time and real time pass (animations, the app's threads and the server) until the
	 * condition holds; fails after 30 s of real time.
	 */
	static void waitRun(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(10);
		}
	}

	/** Scrolls the list down, as a finger does, until the position shows. */
	static void scrollTo(final ListView list, final int position) throws Exception {
		waitRun("position " + position + " shown", () -> {
			if (list.getLastVisiblePosition() >= position)
				return true;
			list.scrollListBy(list.getHeight() / 2);
			return false;
		});
	}

	/** Restarts the server from the seed plus n far-away branches of club 5 (more than a page of sites). */
	static void seedWithMoreBranches(int n) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), StandardCharsets.UTF_8));
		JSONArray branches = seed.getJSONArray("clubs").getJSONObject(4).getJSONArray("branches");
		for (int i = 1; i <= n; i++)
			branches.put(new JSONObject().put("id", String.valueOf(510 + i)).put("name", "Glow Day Spa - Far " + i)
					.put("lat", 40.759211 + 0.02 * i).put("lng", -73.984638));
		File f = new File("target/seed-more-branches.json");
		Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("backend.seed", f.getPath());
		BackendServer.shared().reset();
	}

	/** Back to the plain seed. */
	static void plainSeed() {
		System.clearProperty("backend.seed");
		BackendServer.shared().reset();
	}
}
