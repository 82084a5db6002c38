package com.torvonor.littlecaesars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import java.net.HttpURLConnection;
import java.net.URL;

/** Steps the account and push tests share: typing into a screen's boxes, following started screens. */
final class CoreSteps {
	private CoreSteps() {
	}

	/** A phone as the app expects one: Bluetooth on, with its address. */
	static void bluetoothOn() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setAddress("A0:B1:C2:D3:E4:F5");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Waits (idling the main looper while the app's threads talk to the stand-in) until the app
	 * starts the given screen, skipping other started intents (e.g. the Bluetooth enable request).
	 */
	static Intent awaitStart(final Class<? extends Activity> screen) throws Exception {
		final Intent[] found = new Intent[1];
		TestSupport.waitFor(screen.getSimpleName() + " started", () -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(TestSupport.app()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** A backend call from another phone (not through the app): POSTs the form, returns the answer. */
	static String otherPhone(String function, String form) throws Exception {
		URL url = new URL(System.getProperty("backend.url") + "api2/user/" + function);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
