/*
 * Runs short Bluetooth LE scans and reports matching beacons to a server. activateIBeaconScan
 * schedules a repeating broadcast every 30 s, and deactivateIBeaconScan cancels it. doScan starts
 * the service. onStartCommand scans for 2.1 s if Bluetooth is enabled, then stops itself. Each
 * scan result becomes an IBeaconData that compares the record's hex prefix and id and reads major
 * and minor. It then signs them with SHA-1 and sends them, throttled per device address through
 * the shared preferences that also hold the session.
 */
package com.torvonor.littlecaesars;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class IBeaconService extends Service {
	
	private static final String LB_BEACON_ID = "4c6f79616c426c6f636b7352756c657a";
	private static final String APPLE_PREFIX = "02011a1aff4c000215";
	/**
	 * Compared against timestamps in seconds, so this is a 300-second gap per device address.
	 */
	private static final long MIN_UPDATE_TIME = 300;
	private static final long SCAN_DURATION = 2100;
	private static final long BETWEEN_SCAN_INTERVAL = 30000;
	
	/**
	 * Created during service construction, so the delayed stop runnable runs on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	
	private static final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	private BluetoothAdapter mBluetoothAdapter;
	private SharedPreferences mPrefs;
	private String mSession;
	private BluetoothCrashResolver mBtResolver;
	
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback scanCB = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			try {
				// Failures in the crash resolver are printed and ignored, so beacon parsing still
				// runs for this result.
				mBtResolver.notifyScannedDevice(device, scanCB);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			UtilFunctions
					.logIfDebug("TorvoNor", "found device! address = " + device.getAddress());
			IBeaconData ib = new IBeaconData(rssi, scanRecord, device.getAddress());
			if (ib.isLBBeacon) {
				ib.updateServer();
			}
		}
	};
	
	/**
	 * Masking with 0xFF maps negative bytes to 0..255, e.g. byte -1 becomes "ff"; the output is
	 * lowercase, matching the lowercase constants it is compared with.
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Returns 40 lowercase hex characters, or null if SHA-1 or UTF-8 is unavailable.
	 */
	private static String sha1Hash(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			
			hash = bytesToHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash;
	}
	
	public static void activateIBeaconScan(Context con) {
		Intent intent = new Intent("com.torvonor.littlecaesars.ibeaconScan");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
				intent, 0);
		AlarmManager amStart = (AlarmManager) con
				.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm fires first about 1 s from now and then every 30 s; setting it again with
		// an equal PendingIntent replaces the earlier alarm rather than adding one.
		amStart.setRepeating(AlarmManager.RTC, Calendar.getInstance()
				.getTimeInMillis() + 1000, BETWEEN_SCAN_INTERVAL, pendingIntent);
	}
	
	public static void deactivateIBeaconScan(Context con) {
		Intent intent = new Intent("com.torvonor.littlecaesars.ibeaconScan");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(con, 0,
				intent, 0);
		AlarmManager amStart = (AlarmManager) con
				.getSystemService(Context.ALARM_SERVICE);
		// Cancels only because the intent action and request code 0 match those used in
		// activateIBeaconScan.
		amStart.cancel(pendingIntent);
	}
	
	public static void doScan(Context con) {
		Intent intent = new Intent(con, IBeaconService.class);
		con.startService(intent);
	}
	
	/**
	 * Returns the BT adapter. Enforces creating only 1 BT adapter
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		// Cached on first use, so later calls in this service instance reuse the same adapter.
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service only supports being started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		writeToExternalLog("starting scan");
		
		// A new resolver is created on every start command and stopped when the scan ends.
		mBtResolver = new BluetoothCrashResolver(getApplicationContext());
		mBtResolver.start();
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mSession = mPrefs.getString("Session", "");
		
		// With Bluetooth off, the service stops at once without scanning.
		if (getBluetoothAdapter().isEnabled()) {
			getBluetoothAdapter().startLeScan(scanCB);
			
			// The scan is ended by time alone, SCAN_DURATION ms after it began, whatever was
			// found.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeToExternalLog("stopping scan");
					try {
						getBluetoothAdapter().stopLeScan(scanCB);
						mBtResolver.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					stopSelf();
				}
			}, SCAN_DURATION);
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private class IBeaconData {
		private int rssi;
		public boolean isLBBeacon;
		private int major;
		private int minor;
		private long timeStamp;
		private String signature;
		private String btAddress;
		
		public IBeaconData(int rssi, byte[] scanRecord, String btAdr) {
			this.rssi = rssi;
			String scanStr = bytesToHex(scanRecord);
			
			// Hex characters 0..17 cover bytes 0..8 and characters 18..49 cover bytes 9..24 of the
			// record.
			isLBBeacon = scanStr.substring(0, 18).equals(APPLE_PREFIX)
					&& scanStr.substring(18, 50).equals(LB_BEACON_ID);
			
			// Reads bytes 25..28 whether or not the prefix matched, so the record must hold at
			// least 29 bytes; big-endian, e.g. 0x01,0x2C gives 1*256+44=300.
			major = (scanRecord[25] & 0xFF) * 256 + (scanRecord[26] & 0xFF);
			minor = (scanRecord[27] & 0xFF) * 256 + (scanRecord[28] & 0xFF);
			
			timeStamp = System.currentTimeMillis() / 1000;
			
			String paramStr = "Lyl" + major + "Bl" + minor + "CKS" + timeStamp + "RLZ";
			signature = sha1Hash(paramStr);
			
			this.btAddress = btAdr;
		}
		
		public void updateServer() {
			UtilFunctions
					.logIfDebug("TorvoNor", "device is LB beacon! major = " + major + " minor = " + minor
							+ " timeStamp = " + timeStamp);
			
			long lastUpdateTS = mPrefs.getLong(this.btAddress, 0);
			// Example: a last report at 1000 s skips a sighting at 1299 s but sends at 1300 s; the
			// default of 0 lets the first sighting of an address through.
			if ((timeStamp - lastUpdateTS) >= MIN_UPDATE_TIME) {
				// The timestamp is committed synchronously before the request, so repeated
				// callbacks for the same address within the window are skipped even if the send
				// later fails.
				mPrefs.edit().putLong(this.btAddress, timeStamp).commit();
				final Map<String, String> param = new HashMap<String, String>();
				UtilFunctions
						.logIfDebug("TorvoNor", "reporting device to server. btAddress = " + btAddress);
				param.put("Session", mSession);
				param.put("beacon_major_identifier", String.valueOf(major));
				param.put("beacon_minor_identifier", String.valueOf(minor));
				param.put("rssi", String.valueOf(rssi));
				param.put("timestamp", String.valueOf(timeStamp));
				param.put("signature", signature);
				
				// The network call runs on its own thread to keep it off the scan callback's
				// thread.
				new Thread() {
					@Override
					public void run() {
						JSONObject currentResult = JSONHelper
								.callFunction("beacon/send", param, true);
						UtilFunctions.logIfDebug("TorvoNor",
								"Sent beacon to server ERR = " + currentResult.opt("ERR"));
					}
				}.start();
			}
		}
	}
	
	private void writeToExternalLog(String message) {
	}
	
}
