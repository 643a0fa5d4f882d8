package com.cylalix.device.facade;

/**
 * Transports a facade can use; initDevice maps them to the names AndroidDeviceApi.init takes.
 */
public enum TYDeviceType {
	AUDIO_DEVICE, BT_DEVICE, USB_DEVICE
}
