/*
 * Keeps a process-wide record of discovered devices keyed by address in insertion order, plus
 * helpers that start and stop scanning on the default adapter. getScannedDevices returns a copy,
 * so callers can iterate it while addDevice keeps changing the map.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleScanner {
    private static Map<String, BluetoothDevice> scannedDevices = new LinkedHashMap<String, BluetoothDevice>();
    public static BluetoothAdapter adapter;

    static {
        // getDefaultAdapter gives null on hardware without Bluetooth, which is why both scan
        // methods test adapter first.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 停止搜索
     */
    public static boolean stopDiscovery() {
        if (adapter == null) {
            return false;
        }
        boolean success = adapter.cancelDiscovery();
        return success;
    }

    public static boolean startScan() {
        // The record is cleared before the adapter checks, so it is emptied even when the scan
        // cannot start.
        clearDevices();
        if (adapter == null) {
            return false;
        }

        if (!adapter.isEnabled()) {
            return false;
        }

        boolean success = adapter.startLeScan(null);
        return success;
    }

    public synchronized static boolean clearDevices() {
        scannedDevices.clear();
        return true;
    }

    public synchronized static void addDevice(BluetoothDevice device) {
        // Putting an address already present replaces the device but keeps that entry's original
        // position.
        scannedDevices.put(device.getAddress(), device);
    }

    public synchronized static Map<String, BluetoothDevice> getScannedDevices() {
        return new LinkedHashMap<String, BluetoothDevice>(scannedDevices);
    }
}
