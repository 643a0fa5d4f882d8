/*
 * Defines five string keys naming print content kinds, each equal to its constant's own name.
 */
package com.cylalix.device.facade;

public class TYPrinter {
	
	public static String BARCODE="BARCODE";
	public static String QRCODE="QRCODE";
	public static String WORDS="WORDS";
	public static String PICTURE="PICTURE";
	public static String SALESSLIPLOGO="SALESSLIPLOGO";
	

}
