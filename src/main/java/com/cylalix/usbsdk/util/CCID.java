/*
 * Builds 10-byte command frames that start with 0x6f, either empty as a card query or carrying an
 * APDU after the header. It also reads a little-endian data length from a response that must start
 * with 0x80.
 */
package com.cylalix.usbsdk.util;

import android.util.Log;

public class CCID {
	private static final String TAG = "CCID";
	
	public static final int TRANS_CMD_HEAD_LEN = 10;
	
	public static final byte[] CANCEL_CMD = new byte[] {0x72, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00};
	
	static byte id = 0x00;
	/**
	 * 使用6F的命令封装APDU命令
	 */
	public static byte[] fillCmd(byte[] data, int dataLen) {
		byte[] buffer = new byte[Math.max(1024, TRANS_CMD_HEAD_LEN + dataLen)];
		buffer[0] =  0x6f;
		// The header stores dataLen as two bytes, low byte first: dataLen 300 gives 0x2C then
		// 0x01.
		buffer[1] = (byte) (dataLen &~0);
		buffer[2] = (byte) (dataLen>>8 &~0);
		for (int i = 0; i < 7; i++) {
			buffer[3+i] = 0;
		}
		// The APDU starts after the 10-byte header, in a buffer long enough for any dataLen.
		System.arraycopy(data, 0, buffer, 10, dataLen);
		return buffer;
	}
	
	/**
	 * 查询卡片
	 */
	public static byte[] queryCardCCID(){
		//6f 00 00 00 00 00 00 00 00 00
		byte[] buff = new byte[10];
		for (int i = 0; i < 10; i++) {
			buff[i] = 0;
		}
		buff[0] = 0x6f;
		
		return buff;
	}
	
	/**
	 * 计算读取卡返回数据长度
	 */
	public static int calDataLen(int len, byte[] data,byte[] resp){
		if (resp[0] != (byte) 0x80) {
			Log.e(TAG, "Response Data Head is not 0x80!");
			return -1;
		}
		int dataLen = 0;
		int[] lens = new int[]{0,0,0,0};
		for (int i = 0; i < lens.length; i++) {
			// Bytes 1 to 4 are made unsigned and weighted by 256 to the power of their index, so
			// 0x10 0x01 0x00 0x00 gives 16 + 256 = 272.
			lens[i] = resp[i+1]<0?(resp[i+1] + 0xff + 1):resp[i+1];
			lens[i] = lens[i] * (1 << (8*i));
		}
		dataLen = lens[0] + lens[1] + lens[2] + lens[3];
		return dataLen;
	}
	
}
