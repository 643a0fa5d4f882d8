/*
 * Turns bytes into 16-bit PCM samples. encodeData writes a preamble of 0 bits, then groups of up
 * to four bytes each led by a two-span start code, then a three-span tail and a sync section;
 * encodeIdle and encodeTone write a short frame that holds a single bit. Each bit fills span
 * samples and changes level at mid-span. writeBit reads the previous sample to decide whether the
 * level also changes at the bit's start, so each write after the first depends on what is already
 * in the array.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.TimeProfiler;

public class WaveEncoder {


	static public int highGain = 100;
	static public int lowGain = 100;

	/**
	 * Static levels shared by all encoders; writeBit tells a high sample by equality with
	 * highLevel, so any other value, zero included, counts as low.
	 */
	static private short highLevel = Short.MAX_VALUE / 2;
	static private short lowLevel = Short.MIN_VALUE / 2;


	static public int preambleLength = 64;


	//前同步
	static public int syncLength = 300;

	static private final int SPAN_24 = 24;
	static private final int SPAN_12 = 12;
	static private final int SPAN_6 = 6;


	static public int phase = 0;

	static public int counter = 0;

	public static final int MODE_ZERO = 0x00;
	public static final int MODE_ONE = 0x01;
	public static final int MODE_TWO = 0x02;
	public static final int MODE_THREE = 0x03;

	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;


	public static short getHighLevel() {
		return highLevel;
	}

	public static void setHighLevel(short highLevel) {
		WaveEncoder.highLevel = highLevel;
	}

	public static short getLowLevel() {
		return lowLevel;
	}

	public static void setLowLevel(short lowLevel) {
		WaveEncoder.lowLevel = lowLevel;
	}

	/**
	 * Must match what encodeData writes. Example: 5 bytes at span 12 need 768 samples of preamble,
	 * 3600 of sync, 36 of tail, 48 for two start codes and 480 for the bytes, which is 4932. The
	 * do-while counts one start code even for empty data.
	 */
	private int calcLength(int length, int span) {
		//前置波
		int fixLength = span * preambleLength;

		//同步信号
		fixLength += span * syncLength;

		// 结束码
		fixLength += span * 3;

		int k = 0;
		do {
			// 起始码
			fixLength += span * 2;

			//一个字节8针（8bit）
			for (int j = 0; j < 4 && k < length; j++, k++) {
				fixLength += span * 8;
			}
		} while (k < length);

		return fixLength;
	}

	private int fillLowHigh(short[] samples, int writePos, int span) {
		for (int x = 0; x < span; x++) {
			int idx = writePos + x;
			if (x < span / 2) {
				samples[idx] = lowLevel;
			} else {
				samples[idx] = highLevel;
			}
		}
		return writePos + span;
	}


	private int fillZeros(short[] samples, int writePos, int span) {
		for (int x = 0; x < span; x++) {
			int idx = writePos + x;
			if (x < span / 2) {
				samples[idx] = 0;
			} else {
				samples[idx] = 0;
			}
		}

		return writePos + span;
	}

	private int fillHighLow(short[] samples, int writePos, int span) {
		for (int x = 0; x < span; x++) {
			int idx = writePos + x;

			if (x < span / 2) {
				samples[idx] = highLevel;
			} else {
				samples[idx] = lowLevel;
			}
		}

		return writePos + span;
	}

	private int fillHigh(short[] samples, int writePos, int span) {
		for (int x = 0; x < span; x++) {
			int idx = writePos + x;
			samples[idx] = highLevel;
		}
		return writePos + span;
	}

	private int fillLow(short[] samples, int writePos, int span) {
		for (int x = 0; x < span; x++) {
			int idx = writePos + x;
			samples[idx] = lowLevel;
		}
		return writePos + span;
	}

	/**
	 * Bit 0 changes level both at its start and at mid-span, while bit 1 changes only at mid-span;
	 * the first bit has no earlier sample and always starts low.
	 */
	private int writeBit(int bit, short[] samples, int writePos, int span) {

		if (writePos == 0) {
			return fillLowHigh(samples, writePos, span);
		} else {
			//bit == 0代表发送0
			if (bit == 0) {
				if (samples[writePos - 1] == highLevel) {
					return fillLowHigh(samples, writePos, span);
				}
				return fillHighLow(samples, writePos, span);
			}

			//bit == 1代表发送1
			if (samples[writePos - 1] == highLevel) {
				return fillHighLow(samples, writePos, span);
			} else {
				return fillLowHigh(samples, writePos, span);
			}
		}
	}

	//低位在前，高位在后
	private int writeByte(byte b, short[] samples, int writePos, int span) {
		//8针
		for (int x = 0; x < 8; x++) {
			//byte 最小单位为字节，一个字节为8个比特位
			if ((b & 0x01) == 0x01) {
				// Reads bits least significant first; the sign-extending shift only brings in bits
				// that the eight passes never read.
				writePos = writeBit(1, samples, writePos, span);
			} else {
				writePos = writeBit(0, samples, writePos, span);
			}
			//右移1位
			b = (byte) (b >> 1);
		}
		return writePos;
	}

	//画前置波
	private int writePreamble(short[] samples, int writePos, int span) {
		for (int x = 0; x < preambleLength; x++) {
			writePos = writeBit(0, samples, writePos, span);
		}
		return writePos;
	}

	private int writeSync(short[] samples, int writePos, int span) {
		// With the default 300 this writes 210 spans of 0 bits and 90 silent spans, matching
		// calcLength; if syncLength is not a multiple of 10, integer division can leave trailing
		// spans at the array's default of 0.
		for (int x = 0; x < syncLength * 7 / 10; x++) {
			writePos = writeBit(0, samples, writePos, span);
		}

		for (int x = 0; x < syncLength * 3 / 10; x++) {
			writePos = fillZeros(samples, writePos, span);
		}

		return writePos;
	}

	//两针,不翻转
	private int writeStart(short[] samples, int writePos, int span) {
		// Reads the sample before writePos, so at least one preamble bit must come first; the
		// start code is a full span at the opposite level plus a 0 bit.
		if (samples[writePos - 1] == highLevel) {
			writePos = fillLow(samples, writePos, span);
			writePos = writeBit(0, samples, writePos, span);
		} else {
			writePos = fillHigh(samples, writePos, span);
			writePos = writeBit(0, samples, writePos, span);
		}

		return writePos;
	}


	private int writeTail(short[] samples, int writePos, int span) {
		// Writes three full-span levels, each opposite the one before, starting opposite the last
		// sample written.
		if (samples[writePos - 1] == highLevel) {
			writePos = fillLow(samples, writePos, span);

			writePos = fillHigh(samples, writePos, span);

			writePos = fillLow(samples, writePos, span);
		} else {
			writePos = fillHigh(samples, writePos, span);

			writePos = fillLow(samples, writePos, span);

			writePos = fillHigh(samples, writePos, span);
		}
		return writePos;
	}

	public short[] encodeData(byte[] data, int sampleRate, int baudRateMode) {

		TimeProfiler.markEncodeStart();

		short[] samples = null;
		int writePos = 0;

		int span = getPeriod(baudRateMode, sampleRate);


		if (span == -1) return samples;

		samples = new short[calcLength(data.length, span)];

		writePos = writePreamble(samples, writePos, span);


		int k = 0;
		do {
			//画两针
			writePos = writeStart(samples, writePos, span);

			//一个字节由8个比特位组成
			for (int j = 0; j < 4
					&& k < data.length; j++, k++) {
				writePos = writeByte(data[k], samples, writePos, span);
			}

		} while (k < data.length);

		//画三位结束码
		writePos = writeTail(samples, writePos, span);

		//加上前同步长度
		writePos = writeSync(samples, writePos, span);

		//记录编码结束时间
		TimeProfiler.markEncodeEnd();

		return samples;
	}

	public short[] encodeIdle(int baudRateMode, int sampleRate) {

		short[] samples = null;
		int writePos = 0;

		int span = getPeriod(baudRateMode, sampleRate);

		if (span == -1) return samples;

		// Sized exactly: the preamble, two spans of start code, one bit and three spans of tail;
		// no sync section is written.
		samples = new short[preambleLength * span + span * 6];

		writePos = writePreamble(samples, writePos, span);

		writePos = writeStart(samples, writePos, span);

		writePos = writeBit(0, samples, writePos, span);

		writePos = writeTail(samples, writePos, span);

		return samples;
	}

	public short[] encodeTone(int baudRateMode, int sampleRate) {

		short[] samples = null;
		int writePos = 0;

		int span = getPeriod(baudRateMode, sampleRate);

		if (span == -1) return samples;

		samples = new short[preambleLength * span + span * 6];

		writePos = writePreamble(samples, writePos, span);

		writePos = writeStart(samples, writePos, span);

		// Differs from encodeIdle only in sending bit 1 here instead of 0.
		writePos = writeBit(1, samples, writePos, span);

		writePos = writeTail(samples, writePos, span);

		return samples;
	}

	/**
	 * Samples per bit: MODE_THREE always gives 6; MODE_ZERO gives 24, 12 or 6 for 44100, 22050 or
	 * 11025 Hz; anything else gives -1, and the encode methods then return null.
	 */
	private int getPeriod(int baudRateMode, int sampleRate) {
		int span = -1;

		if (baudRateMode == MODE_THREE) {
			span = SPAN_6;
		} else if (baudRateMode == MODE_ZERO) {
			if (sampleRate == RATE_44100) {
				span = SPAN_24;
			} else if (sampleRate == RATE_22050) {
				span = SPAN_12;
			} else if (sampleRate == RATE_11025) {
				span = SPAN_6;
			}
		}

		return span;
	}

}
