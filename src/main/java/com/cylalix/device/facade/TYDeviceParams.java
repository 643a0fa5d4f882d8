/*
 * Keeps device command settings as static bytes, so the whole process shares one copy and every
 * later getter returns the value last written through a setter. Six settings start at zero,
 * batchflowTag at 0x07 and encTrackType at 0x01.
 */
package com.cylalix.device.facade;

public class TYDeviceParams {

	/**
	 * Only the matching setter changes a default, so zero stays in force until that setter is
	 * called.
	 */
	private static byte swipeCardP2=(byte)0x00;
	private static byte swipeCardRandomLen=(byte)0x00;
	private static byte swipeCardDownGradeTransactionLen=(byte)0x00;
	private static byte inputPinTimeoutLen=(byte)0x00;
	private static byte inputPinRandomLen=(byte)0x00;
	private static byte calculateMacRandomLen=(byte)0x00;
	private static byte batchflowTag=(byte)0x07;
	private static byte encTrackType=(byte)0x01;
	
	public static byte getEncTrackType() {
		return encTrackType;
	}
	/**
	 * Setters store the byte with no range check; an int such as 255 cast to byte is held and
	 * returned as -1.
	 */
	public static void setEncTrackType(byte encTrackType) {
		TYDeviceParams.encTrackType = encTrackType;
	}
	public static byte getSwipeCardP2() {
		return swipeCardP2;
	}
	public static void setSwipeCardP2(byte swipeCardP2) {
		TYDeviceParams.swipeCardP2 = swipeCardP2;
	}
	public static byte getSwipeCardRandomLen() {
		return swipeCardRandomLen;
	}
	public static void setSwipeCardRandomLen(byte swipeCardRandomLen) {
		TYDeviceParams.swipeCardRandomLen = swipeCardRandomLen;
	}
	public static byte getSwipeCardDownGradeTransactionLen() {
		return swipeCardDownGradeTransactionLen;
	}
	public static void setSwipeCardDownGradeTransactionLen(byte swipeCardDownGradeTransactionLen) {
		TYDeviceParams.swipeCardDownGradeTransactionLen = swipeCardDownGradeTransactionLen;
	}
	public static byte getInputPinTimeoutLen() {
		return inputPinTimeoutLen;
	}
	public static void setInputPinTimeoutLen(byte inputPinTimeoutLen) {
		TYDeviceParams.inputPinTimeoutLen = inputPinTimeoutLen;
	}
	public static byte getInputPinRandomLen() {
		return inputPinRandomLen;
	}
	public static void setInputPinRandomLen(byte inputPinRandomLen) {
		TYDeviceParams.inputPinRandomLen = inputPinRandomLen;
	}
	public static byte getCalculateMacRandomLen() {
		return calculateMacRandomLen;
	}
	public static void setCalculateMacRandomLen(byte calculateMacRandomLen) {
		TYDeviceParams.calculateMacRandomLen = calculateMacRandomLen;
	}
	
	
	/**
	 * A value set here replaces the 0x07 default for all callers at once, since only one static
	 * copy exists.
	 */
	public static byte getBatchflowTag() {
		return batchflowTag;
	}
	public static void setBatchflowTag(byte batchflowTag) {
		TYDeviceParams.batchflowTag = batchflowTag;
	}
	
}
