/*
 * Adds to DeviceAbility one call returning the device serial number as a String.
 */
package com.cylalix.device.ability;

/**
 * 设备序列号获得
 *
 */
public interface DeviceSnAbility extends DeviceAbility{

    public String getDeviceSN();
}
