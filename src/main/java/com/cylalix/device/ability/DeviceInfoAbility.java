/*
 * Adds to DeviceAbility one call returning device information as a raw HashMap.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * 获取到绑定 设备的标识信息
 */
public interface DeviceInfoAbility extends DeviceAbility {

    public HashMap getDeviceInfo();
}
