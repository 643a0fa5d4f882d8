package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Hands each scan result to a new ScanThread, so the device is recorded off the scan callback
 * thread. RSSI and scan record are dropped.
 */
class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final DeviceBLEApi api;

     LeScanListener(DeviceBLEApi api) {
        this.api = api;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        new ScanThread(this, device).start();

    }
}
