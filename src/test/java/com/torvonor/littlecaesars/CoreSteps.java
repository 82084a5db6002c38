package com.torvonor.littlecaesars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import backendstub.BackendServer;

/** Steps the account and push tests share: a phone with Bluetooth on, typing, awaiting a started screen. */
final class CoreSteps {
	private CoreSteps() {
	}

	/** A phone as the app expects one: Bluetooth on, with its address. */
	static void bluetoothOn() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setAddress("A0:B1:C2:D3:E4:F5");
	}

	/** A fresh start on such a phone, the seed user signed in. */
	static BackendServer signedInPhone() {
		BackendServer server = TestSupport.signedInStart();
		bluetoothOn();
		return server;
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
			while (found[0] == null && (i = TestSupport.next()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}
}
