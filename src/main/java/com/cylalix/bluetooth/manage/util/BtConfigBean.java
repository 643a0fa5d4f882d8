/*
 * Plain serializable holder of four String settings, each stored exactly as its setter receives
 * it, without checks.
 */
package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

/**
 * One phone model's Bluetooth connection settings, read from btConfig XML and cached.
 */
public class BtConfigBean implements Serializable {

	/**
	 * Fixed so cached instances keep deserializing after compatible field changes; changing it
	 * makes earlier cached copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String model;
	private String deviceType;
	private String factory;
	private String connType;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

}
