/*
 * A no-op OnOpenListener that USBManage.init uses when no listener is passed, so the handler can
 * invoke callbacks without null checks.
 */
package com.cylalix.usb.util;

public class OnOpenListenerNothing implements OnOpenListener {

	@Override
	public void onOpened() {

	}

	@Override
	public void onDenied() {

	}

	@Override
	public void onDetached() {

	}

	@Override
	public void onNotConnected() {

	}

	@Override
	public void onClosed() {

	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onNotPower() {

	}

	@Override
	public void onNotFoundCard() {

	}

	@Override
	public void onCardOn() {

	}

	@Override
	public void onCardOff() {

	}
}
