/*
 * Contract for starting a connection, plus two connection-state constants.
 */
package com.cylalix.bluetoothsdk.connect;

public interface IBluetoothConn {
	public static final int CONNECT_ON = 0;
	public static final int CONNECT_OFF = -1;

	void connect();
}
