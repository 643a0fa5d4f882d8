/*
 * Holds one process-wide switch that, when true, stops ConnectCallable from falling back to other
 * connection ways.
 */
package com.cylalix.bluetoothsdk.connect;

public class ConnectConfigs {

	/**
	 * 是否禁止连接方式多方案同时试连
	 */
	private static boolean FORBID_MUTI_CONNTYPES = false;

	public static boolean isFORBID_MUTI_CONNTYPES() {
		return FORBID_MUTI_CONNTYPES;
	}

	public static void setFORBID_MUTI_CONNTYPES(boolean fORBID_MUTI_CONNTYPES) {
		FORBID_MUTI_CONNTYPES = fORBID_MUTI_CONNTYPES;
	}

}
