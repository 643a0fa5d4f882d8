/*
 * Callbacks through which USBManage reports connection and card presence events.
 */
package com.cylalix.usb.util;

public interface OnOpenListener {
	void onOpened();
	void onDenied();
	void onDetached();
	void onNotConnected();
	void onClosed();
	void onError(String error);
	void onNotPower();
	void onNotFoundCard();
	void onCardOn();
	void onCardOff();
}
