package com.cylalix.usb.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The generic ICommunication contract as the USB transport offers it.
 */
public interface USBManageInterface<T, V, D> extends ICommunication<T, V, D> {

}
