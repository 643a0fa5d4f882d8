/*
 * Message codes that USBReceiver posts and USBConnHandler switches on; MSG_USB_CLOSE has no case
 * in that switch.
 */
package com.cylalix.usb.util;

public  interface IUSBMsg {
	public static final int MSG_USB_FOUND  = 0x01;	
	
	public static final  int MSG_USB_CONNECT_SUCCESS  = 0x02;
	public static final  int MSG_USB_CONNECT_FAILED  = 0x03;
	public static final  int MSG_USB_DISCONNECT  = 0x04;
	public static final  int MSG_USB_CLOSE = 0x05;
	public static final  int MSG_USB_CARD_ON = 0x06;
	public static final  int MSG_USB_CARD_OFF = 0x07;
	
	
}
