/*
 * Merges address-keyed device maps, such as a copy from BleScanner, into a list with one
 * DeviceInfo per address. deviceEntries is static, so each constructor call replaces the list seen
 * by every instance.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Map;

public class DeviceList {
    public static ArrayList<DeviceInfo> deviceEntries;// 所有设备

    public DeviceList() {
        super();
        deviceEntries = new ArrayList<DeviceInfo>();
    }

    /**
     * Only this entry point is synchronized, and only on the instance, while the list itself is
     * shared statically.
     */
    synchronized public void update(Map<String, BluetoothDevice> devices) {
        mergeDevices(devices);
    }

    // 追加设备
    public void mergeDevices(Map<String, BluetoothDevice> devices) {

        // Keys are copied to an array first, and each device is read back by key, skipping keys
        // now missing.
        String keys[] = devices.keySet().toArray(new String[0]);

        for (String key : keys) {

            BluetoothDevice device = devices.get(key);

            if (null != device) {
                String name = device.getName();
                String address = device.getAddress();
                DeviceInfo deviceInfo = new DeviceInfo(name, address, device);
                // Devices with a null address are never stored, so indexOfAddress can call equals
                // on stored addresses without a null check.
                if (address != null && device != null) {
                    int index = indexOfAddress(address,
                            deviceEntries);
                    // A new address goes to the end. An existing one is replaced in place only
                    // when the fresh name is non-null, so a nameless rediscovery keeps the earlier
                    // named entry.
                    if (index < 0) {
                        deviceEntries.add(deviceInfo);
                    } else {
                        if (name != null) {
                            deviceEntries.set(index, deviceInfo);
                        }
                    }
                }
            }
        }
    }

    private int indexOfAddress(String address, ArrayList<DeviceInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

}
