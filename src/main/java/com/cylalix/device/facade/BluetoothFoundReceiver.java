/*
 * Records Bluetooth discovery broadcasts into the scanedDevices list of the ability object given
 * at construction. It logs each device under that object's tag and adds an address only when it is
 * not already listed.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.cylalix.device.utils.DeviceLogger;

class BluetoothFoundReceiver extends BroadcastReceiver {
	
	final AbsDeviceTotalAbility ability;
	
	BluetoothFoundReceiver(AbsDeviceTotalAbility ability) {
		this.ability = ability;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {

            // 找到设备后获取其设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DeviceLogger.log(ability.tag, "found Device:" + device.getName());
            // While the shared list is null, found devices are logged but not stored.
            if (ability.scanedDevices != null) {
                int i;
                for (i = 0; i < ability.scanedDevices.size(); i++) { // 去重
                    if (ability.scanedDevices.get(i)
                            .getAddress()
                            .equalsIgnoreCase(device.getAddress())) {
                        String name = ability.scanedDevices.get(i)
                                                           .getName();
                        // Addresses match case-insensitively. A listed entry with a null or blank
                        // name is replaced by the new device, a named entry is kept, and either
                        // way the search stops.
                        if (name == null || name.trim()
                                                .length() == 0) {
                            ability.scanedDevices.set(i, device); // 已有设备无名称时替换
                            break;
                        }
                        break;
                    }
                }
                // i equals the size only when the loop finished with no match, so only then is the
                // device appended.
                if (i == ability.scanedDevices.size()) {
                    ability.scanedDevices.add(device);
                }
            }
        }
    }
}
