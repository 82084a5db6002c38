package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=StartTest): the launcher on a fresh install, against
 * the backend stand-in, sends the user to the first screen anyone sees, the onboarding screen, whose
 * choices fade in 3 s after its first frame; that screen is written to target/screens/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	@Test
	public void freshInstallShowsOnboarding() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(TestSupport.app(), AreYouHereActivity.class);
		AreYouHereActivity launcher = Robolectric.buildActivity(AreYouHereActivity.class, launch).create().get();
		assertTrue(launcher.isFinishing());
		Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(FirstTimeRegistrationActivity.class.getName(), next.getComponent().getClassName());

		FirstTimeRegistrationActivity first = Robolectric.buildActivity(FirstTimeRegistrationActivity.class, next)
				.setup().get();
		View content = first.findViewById(R.id.contentLayout);
		assertEquals(View.INVISIBLE, content.getVisibility());
		frame(first);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		frame(first);
		assertEquals(View.VISIBLE, content.getVisibility());
		File png = frame(first);
		System.out.println("start screen: " + png.getAbsolutePath());
	}

	/** Draws a frame at the clock's time, as the window does (animations run on the drawing time). */
	private static File frame(Activity a) throws Exception {
		Field info = View.class.getDeclaredField("mAttachInfo");
		info.setAccessible(true);
		Object attach = info.get(a.getWindow().getDecorView());
		Field time = attach.getClass().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		time.setLong(attach, SystemClock.uptimeMillis());
		return TestSupport.screenshot(a, "start");
	}
}
