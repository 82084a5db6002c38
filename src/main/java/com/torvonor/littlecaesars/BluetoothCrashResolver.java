package com.torvonor.littlecaesars;

import java.util.HashSet;
import java.util.Set;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Guards a Bluetooth LE scan against the stack's limit on distinct devices: it counts the distinct
 * addresses reported while it runs, and when the count reaches MAX_DISTINCT_DEVICES it stops the
 * scan that reported them, before the stack's device table overflows.
 */
public class BluetoothCrashResolver {
	private static final String TAG = "BluetoothCrashResolver";
	private static final int MAX_DISTINCT_DEVICES = 1000;

	private final Context mContext;
	private final Set<String> mDevices = new HashSet<String>();
	private boolean mRunning = false;

	public BluetoothCrashResolver(Context con) {
		mContext = con.getApplicationContext() != null ? con.getApplicationContext() : con;
	}

	/** Starts counting afresh. */
	public synchronized void start() {
		mDevices.clear();
		mRunning = true;
		UtilFunctions.logIfDebug(TAG, "started");
	}

	public synchronized void stop() {
		mRunning = false;
		UtilFunctions.logIfDebug(TAG, "stopped after " + mDevices.size() + " distinct devices");
	}

	/** Called for every scan result; stops the scan of callback at the distinct-device limit. */
	@SuppressLint("NewApi")
	public synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
		if (!mRunning || device == null) {
			return;
		}
		if (mDevices.add(device.getAddress()) && mDevices.size() >= MAX_DISTINCT_DEVICES) {
			UtilFunctions.logIfDebug(TAG, mDevices.size() + " distinct devices seen, stopping the scan");
			mRunning = false;
			BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
			if (adapter != null) {
				adapter.stopLeScan(callback);
			}
		}
	}
}
