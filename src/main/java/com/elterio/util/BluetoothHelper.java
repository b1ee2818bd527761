/*
 * Static wrappers over the default Bluetooth adapter that return a neutral value instead of
 * failing when the device has no adapter or Bluetooth is off. Queries return false or -1, and
 * commands do nothing, in those cases. Only the LE scan flag is kept as state, on a lazily created
 * singleton.
 */
package com.elterio.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothHelper {
	private static final String tag = BluetoothHelper.class.getSimpleName();
	
	private static BluetoothHelper instance = null;
	
	private boolean isLeScanning = false;	// 是否正在扫描示意
	
	public static BluetoothHelper getInstance() {
		
		if (instance == null) {
			instance = new BluetoothHelper();
		}
		
		return instance;
	}
	
	public static BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
	
	public static boolean isAvailable() {
		return getAdapter() != null;
	}
	
	public static boolean isEnabled() {
		return isAvailable() ? getAdapter().isEnabled() : false;
	}
	
	public static void enable() {
		if (isAvailable()) {
			getAdapter().enable();
		}
	}
	
	public static void disable() {
		if (isAvailable()) {
			getAdapter().disable();
		}
	}
	
	public static int getState() {
		// -1 stands for "no adapter", outside the adapter's own state constants.
		return isAvailable() ? getAdapter().getState() : -1;
	}
	
	public static boolean isDiscovering() {
		return isEnabled() ? getAdapter().isDiscovering() : false;
	}
	
	public static void startDiscovery() {
		if (isEnabled()) {
			getAdapter().startDiscovery();
		}
	}
	
	public static void cancelDiscovery() {
		if (isEnabled()) {
			getAdapter().cancelDiscovery();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void startLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (isEnabled()) {
			// The flag changes only while Bluetooth is enabled, so it reflects the last start or
			// stop that went through this helper, not scans started elsewhere.
			getInstance().isLeScanning = true;
			getAdapter().startLeScan(callback);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (isEnabled()) {
			getInstance().isLeScanning = false;
			getAdapter().stopLeScan(callback);
		}
	}
	
	public static boolean isLeScanning() {
		return getInstance().isLeScanning;
	}
}
