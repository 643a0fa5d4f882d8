package com.cylalix.device.ability;

/**
 * Common supertype of the device abilities.
 */
public interface DeviceAbility {
}
