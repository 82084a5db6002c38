/*
 * Checks the two background alarms that report the signed-in seed user's position. Boot handling
 * schedules the location watchdog only under the no-click check-in method. That watchdog fires
 * every three minutes, reads the last GPS fix and reports it to the server only near a member
 * branch. The server's LocateMe answer is the evidence: it stays empty for a far fix and names
 * branch 102 for a near one. The beacon test enables Bluetooth LE, fires the scan alarm and runs
 * IBeaconService by hand. It then feeds the scan callback a built advertisement and waits until
 * the app's located site becomes branch 301.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.HomeTest.at;
import static com.torvonor.littlecaesars.HomeTest.lm;
import static com.torvonor.littlecaesars.TestSupport.app;
import static com.torvonor.littlecaesars.TestSupport.prefs;
import static com.torvonor.littlecaesars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The background watchdog alarm (BootReceiver -> LocationPollerService) and the beacon scan alarm (IBeaconService). */
@RunWith(AppTestRunner.class)
public class LocationWatchTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the given action, or null when
	 * none does; the two-click case relies on that null.
	 */
	private static ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** The branch ids the server locates the seed user at. */
	private static String locateMe() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("Session", TestSupport.SEED_SESSION);
		JSONArray l = JSONHelper.callFunction("LocateMe", p).getJSONArray("locations");
		// Branch ids are joined with single spaces; an empty locations array gives "", which is
		// the far-fix outcome.
		String ids = "";
		for (int i = 0; i < l.length(); i++)
			ids += l.getJSONObject(i).getString("BranchID") + " ";
		return ids.trim();
	}

	@Test
	public void watchdogRestartedAtBootReportsAFixNearAMemberBranchOnly() throws Exception {
		prefs().edit().putInt("CheckInMethod", TorvoNorApplicationClass.METHOD_TWO_CLICKS).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("boot", () -> true);
		assertNull(alarm(TorvoNorApplicationClass.LOCATION_WATCHDOG));

		prefs().edit().putInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("boot", () -> true);
		ScheduledAlarm watchdog = alarm(TorvoNorApplicationClass.LOCATION_WATCHDOG);
		assertEquals(AlarmManager.RTC_WAKEUP, watchdog.type);
		// The watchdog repeats every 180000 ms, that is three minutes, and wakes the device.
		assertEquals(180000, watchdog.interval);

		new GetMembershipsThread(app()).start(); // the member branches the watchdog compares with
		// The watchdog compares fixes with the stored member branches, so the test waits until all
		// three are saved.
		waitFor("member branches", () -> prefs().getInt("NumBranchesMem", 0) == 3);
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.780000, -73.970000)); // 2 km off: beyond the half mile
		watchdog.operation.send();
		// An absence can't be waited for, so a fixed 1.5 s of real time passes before checking
		// that nothing was reported.
		TestSupport.passRealTime(1500);
		assertEquals("", locateMe());

		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.754150, -73.984300)); // 102: member
		// The same PendingIntent is fired again; only the last known location changed, from 2 km
		// away to branch 102.
		watchdog.operation.send();
		waitFor("reported near 102", () -> locateMe().equals("102"));
	}

	@Test
	public void beaconScanSendsTheSignedBeaconAndLocateMeFindsItsBranch() throws Exception {
		// The LE feature and an enabled adapter are set before startLocationServices, and the
		// ibeaconScan alarm looked up next is then expected to exist.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter bt = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(bt).setEnabled(true);
		app().startLocationServices();
		alarm("com.torvonor.littlecaesars.ibeaconScan").operation.send();
		waitFor("scan started", () -> true);
		// Robolectric only records the started service, so it is built and given a start command
		// from that recorded intent (flags 0, start id 1).
		Intent scan = shadowOf(app()).getNextStartedService();
		assertEquals(IBeaconService.class.getName(), scan.getComponent().getClassName());
		Robolectric.buildService(IBeaconService.class, scan).create().startCommand(0, 1);

		// an iBeacon advertisement: the code's prefix and beacon id, major 3, minor 301 (branch 301)
		byte[] record = new byte[30];
		// Both constants are private hex strings; each pair of hex digits becomes one byte from
		// index 0, so together they must fit below index 25.
		String head = constant("APPLE_PREFIX") + constant("LB_BEACON_ID");
		for (int i = 0; i < head.length() / 2; i++)
			record[i] = (byte) Integer.parseInt(head.substring(2 * i, 2 * i + 2), 16);
		// Bytes 25-26 and 27-28 hold major and minor high byte first: 0,3 gives major 3, and
		// 0x01,0x2D gives 1*256+45 = 301.
		record[25] = 0; record[26] = 3; record[27] = 0x01; record[28] = 0x2D; record[29] = (byte) 0xC5;
		// -60 is the signal strength passed with the advertisement.
		shadowOf(bt).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), -60, record);

		waitFor("located by the beacon", () -> app().locatedSiteInfo != null && "301".equals(app().locatedSiteInfo.getBranchID()));
		assertTrue(app().locatedSiteIDs.contains("301"));
	}

	private static String constant(String name) throws Exception {
		// getDeclaredField with setAccessible reads the private static field; get(null) works
		// because it is static, and the cast expects a String.
		Field f = IBeaconService.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}
}
