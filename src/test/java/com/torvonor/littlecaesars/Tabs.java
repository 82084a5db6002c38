package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import backendstub.BackendServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test plumbing of the tab screens: reaching a tab by its tab bar, scrolling, more branches in the seed. */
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
		return TestSupport.follow(screen).get();
	}

	/** A fresh start with the seed user signed in, memberships loading (as the home screen does), then open(). */
	static <T extends Activity> T openSignedIn(int tabId, Class<T> screen) throws Exception {
		TestSupport.signedInStart();
		new GetMembershipsThread(TestSupport.app()).start();
		return open(tabId, screen);
	}

	/** Scrolls the list down, as a finger does, until the position shows. */
	static void scrollTo(final ListView list, final int position) throws Exception {
		TestSupport.waitFor("position " + position + " shown", () -> {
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
