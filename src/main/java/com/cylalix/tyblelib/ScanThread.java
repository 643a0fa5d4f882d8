/*
 * Records one scanned device on its own thread: adds it to BleScanner, then pushes the whole
 * scanned list into the shared static DeviceBLEApi.state.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;

import com.cylalix.tyblelib.utils.BleScanner;

class ScanThread extends Thread {
    final LeScanListener listener;
    final BluetoothDevice device;

    ScanThread(LeScanListener listener, BluetoothDevice device) {
        super();
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        BleScanner.addDevice(device);
        // state is set by resetState, which every DeviceBLEApi constructor runs.
        DeviceBLEApi.state.update(BleScanner.getScannedDevices());
    }

}
