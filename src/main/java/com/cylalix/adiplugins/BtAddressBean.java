package com.cylalix.adiplugins;

/**
 * One Bluetooth MAC range of btdevice.xml: the device PN and the first and last address, as hex
 * without colons.
 */
class BtAddressBean {
	private String type;
	private String from;
	private String to;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
