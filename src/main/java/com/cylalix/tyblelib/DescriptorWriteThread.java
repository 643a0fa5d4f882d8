/*
 * Writes the notification-enable descriptor on its own thread, up to three times, until
 * onDescriptorWrite sets api.connected or the link is seen as gone.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;
import android.util.Log;

class DescriptorWriteThread extends Thread {
    final BluetoothGattDescriptor descriptor;
    final BleGattCallback owner;

    DescriptorWriteThread(BleGattCallback owner,
                          BluetoothGattDescriptor descriptor) {
        this.owner = owner;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        owner.api.busy = false;
        // Each attempt sets busy, issues writeDescriptor, then polls until onDescriptorWrite
        // clears busy, 4 s pass, or servicesReady or gatt show the link is down. A timeout or
        // failed write moves on to the next attempt.
        for (int i = 3; !owner.api.connected && i > 0; i--) {
            owner.api.busy = true;
            if (!owner.api.servicesReady || owner.api.gatt == null) {
                // 没有联接
                break;
            }
            owner.api.gatt.writeDescriptor(descriptor);
            long start = SystemClock.elapsedRealtime();
            // The poll does not sleep, so it keeps the thread running for up to 4 s per attempt.
            while (owner.api.busy) {
                if (SystemClock.elapsedRealtime() - start > 4 * 1000) {
                    Log.d(owner.api.logTag, "连接的时候等待writeDescriptor回复超时");
                    break;
                }
                if (!owner.api.servicesReady
                        || owner.api.gatt == null) {
                    // 没有联接
                    break;
                }
            }
        }
    }
}
