/*
 * Turns USB messages into IUSBConn callbacks by overriding dispatchMessage, so a subclass only
 * implements the callbacks and receives them on this handler's looper thread.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

public abstract class USBConnHandler extends Handler implements IUSBConn{

	@Override
	public void dispatchMessage(Message msg) {
		  // Because super.dispatchMessage is not called, Runnables posted to this handler never
		  // run, and unmatched codes are dropped.
		  switch (msg.what) {   
          case MSG_USB_DISCONNECT:
        	  onUSBDevice_Disconnect();
        	  break;
          case MSG_USB_CARD_ON:
            	onCardOn();
	          break;
          case MSG_USB_CARD_OFF:
          	onCardOff();
            break;
          case MSG_USB_FOUND:
            	// A found message without a device still calls onUSBDevice_Found, passing null.
            	if(msg.obj != null) {
            		UsbDevice usbDevice = (UsbDevice) msg.obj;
            		onUSBDevice_Found(usbDevice);

            	}else {
            		onUSBDevice_Found(null);
            	}
            	break;
          case MSG_USB_CONNECT_SUCCESS:
        	  onUSBDevice_ConnectSuccess();
              break;	  
          case MSG_USB_CONNECT_FAILED:
        	  onUSBDevice_ConnectFail();
              break;	  
          default:
          	break;
          }
	}

}
