/*
 * Builds byte command frames and formats bytes as hex, and can raise the music stream to full
 * volume. Each frame has a five-byte header: 0xf0, a command code, two zero bytes and the payload
 * length, followed by the payload.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.Random;

public class Utils {
	private static Random random = new Random();
	/**
	 * Produces an error-rate test frame that carries len random payload bytes, so the result is
	 * len + 5 bytes long.
	 */
	public static byte[] getByteCmd(int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			// nextInt(0x80) yields 0 to 127, so every payload byte has its high bit clear.
			bytes[i] = (byte) random.nextInt(0x80);
		}
		return buildErrorRateTestCommand(bytes);
	}
	
	public static byte[] buildErrorRateTestCommand(byte[] data) {

		byte[] command = new byte[5 + data.length];
		command[0] = (byte) 0xf0;
		command[1] = (byte) 0xc3;
		command[2] = 0;
		command[3] = 0;
		// Only the low 8 bits of the length fit; a 300-byte payload records 0x2C.
		command[4] = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			command[5 + i] = data[i];
		}
		return command;
	}
	
	
	/**
	 * 字节数组转换成16进制字符串
	 */
	public static String bytesToHexString(byte[] data, int length) {
		if (data == null || data.length <= 0 || length <= 0
				|| length > data.length) {
			Log.e("bytesToHexString(byte[], int", "Illegal arguments!");
			return null;
		}
		StringBuilder hexStringBuilder = new StringBuilder("");
		String str = "";
		for (int i = 0; i < length; i++) {
			// Masking maps negative bytes to 0 to 255, so -1 becomes "ff"; a single digit gets a
			// leading zero, so 10 becomes "0a".
			str = Integer.toHexString(data[i] & 0xff);
			if (str.length() < 2) {
				hexStringBuilder.append(0);
			}
			hexStringBuilder.append(str);
		}
		return hexStringBuilder.toString();
	}
	
	
	/**
	 * 创建设置静音时间长度的命令
	 * 
	 * @param preLength
	 *            静音时间
	 */
	public static byte[] buildResponsePreLengthCommand(int preLength) {
		byte[] command = new byte[7];
		command[0] = (byte) 0xf0;
		command[1] = (byte) 0xc7;
		command[2] = 0;
		command[3] = 0;
		command[4] = 2;

		// Values below 255 go into the low byte alone. Larger ones are split high byte first, so
		// 300 gives 0x01, 0x2C, and bits above 16 are dropped.
		if (preLength < 255) {
			command[5] = 0;
			command[6] = (byte) preLength;
		} else {
			int intLow = preLength & 0x000000ff;
			command[5] = (byte) ((preLength >> 8) & 0xff);
			command[6] = (byte) intLow;
		}
		return command;

	}

	/**
	 * 创建设置静音时间长度的命令
	 * 
	 * @param delay
	 *            静音时间
	 */
	public static byte[] buildResponseDelayCommand(int delay) {
		byte[] command = new byte[7];
		command[0] = (byte) 0xf0;
		command[1] = (byte) 0xc6;
		command[2] = 0;
		command[3] = 0;
		command[4] = 2;

		// The split is the same as in buildResponsePreLengthCommand; 600 gives 0x02, 0x58.
		if (delay < 255) {
			command[5] = 0;
			command[6] = (byte) delay;
		} else {
			int intLow = delay & 0x000000ff;
			command[5] = (byte) ((delay >> 8) & 0xff);
			command[6] = (byte) intLow;
		}

		return command;

	}
	
	
	public static void setStreamMusicToMax(Context mContext) {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		// Flags of 0 change the volume without showing any volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
}
