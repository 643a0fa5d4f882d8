/*
 * Constant values for the BlueToothConfig options. The visibility flags are compared as ints
 * against 1, so any other value counts as hidden.
 */
package com.cylalix.bluetooth.manage.util;

public class BlueToothConfigRes {
	
	/**
	 * 设备选择列表的可见性
	 */
	public static final int BT_DIALOG_VISIBLE = 1;  
	public static final int BT_DIALOG_INVISIBLE = 0; 

	/**
	 * 是否初始化后立刻扫描
	 */
	public static final boolean INIT_WITH_BT_SCAN = false; 

	/**
	 * 状态提示的可见性
	 */
	public static final int BT_TOAST_VISIBLE = 1;
	public static final int BT_TOAST_INVISIBLE = 0;
	
	/**
	 * 蓝牙设备连接方式
	 */
	public static final int BT_CONN_TYPE_WAY_1 = 1; //设备连接方式1
	public static final int BT_CONN_TYPE_WAY_2 = 2; //设备连接方式2
	public static final int BT_CONN_TYPE_WAY_3 = 3; //设备连接方式3
	public static final int BT_CONN_TYPE_WAY_4 = 4; //设备连接方式4
}
