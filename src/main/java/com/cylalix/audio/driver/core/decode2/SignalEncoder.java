/*
 * Turns bytes into a two-level PCM square wave, where each symbol is samplesPerSymbol samples
 * split into two halves. encodeBytes writes syncBits zero bits, then groups of a start bit plus up
 * to four bytes sent lowest bit first, then a three-symbol end frame and a wakeup tail.
 * countSamples sizes the buffer ahead of time and must follow the same layout. writeTransition
 * picks each symbol's halves from the last sample written, so the output depends on write order.
 * The levels are static and shared by every instance.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util3.Timing;

public class SignalEncoder {
	//采样率定义
	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;

	//信号值
	public static final int SYMBOL_ZERO = 0;
	public static final int SYMBOL_ONE = 1;
	public static final int SYMBOL_TWO = 2;
	public static final int SYMBOL_THREE = 3;
	
	//帧头/帧尾信号长度
	public static int preambleLength = 100;
	public static int trailerLength = 100;
	
	//同步头，也就是唤醒几个0的信号长度
	public static int syncBits = 64;
	//尾部唤醒信号长度 
	public static int wakeupBits = 300;
	public static int spareA = 0;
	public static int spareB = 0;

	//音频采样点的正负值
	private static short HIGH_LEVEL = (short)(0xFFFF/4*1);
	/**
	 * 0xFFFF/4 gives 16383 and -0x10000/4 gives -16384. The writers compare the previous sample
	 * with HIGH_LEVEL only, so silent samples count as low.
	 */
	private static short LOW_LEVEL = (short)(-0x10000/4);

	//高电平 getter
	public static short getHighLevel() {return HIGH_LEVEL;}
	//高电平 setter
	public static void setHighLevel(short level) {HIGH_LEVEL = level;}

	//低电平 getter
	public static short getLowLevel() {return LOW_LEVEL;}
	//低电平 setter
	public static void setLowLevel(short level) {LOW_LEVEL = level;}

	/**
	 * 每比特对应的信号周期  14700bps 或 3675bps@11025
	 */
	private static final int SAMPLES_PER_SYMBOL_LOW = 6;
	/**
	 * 3675bps@44100
	 */
	private static final int SAMPLES_PER_SYMBOL_HIGH = 24;
	/**
	 * 3675bps@22050
	 */
	private static final int SAMPLES_PER_SYMBOL_MID = 12;

	/**
	 * count samples 
	 * 计算采样数
	 * @param dataLength 字节数组长度
	 * @param samplesPerSymbol 每个比特链路信号长度
	 * @return 返回总的编码采样数
	 */
	private int countSamples(int dataLength, int samplesPerSymbol) {
		//同步头的采样数
		int retval = 0;
		// For 5 bytes at 6 samples per symbol: 384 sync, 12+192 and 12+48 for two groups, 18 for
		// the end and 1800 for the wakeup tail, which totals 2466.
		retval += syncBits * samplesPerSymbol;
		int i = 0;
		do {
			//开始位
			retval += samplesPerSymbol * 2;
			for (int m = 0; m < 4; m++) { // Round to 1/4 byte
				if (i < dataLength) {
					// 每字节8个比特信号
					retval += samplesPerSymbol * 8;
					i++;
				} else {
					break;
				}
			}
		} while (i < dataLength);
		// 结束帧
		retval += samplesPerSymbol * 3;
		// 尾部的唤醒信号
		retval += wakeupBits * samplesPerSymbol;
		return retval;
	}

	/**
	 * raw data header
	 * @param buf: 写入对象
	 * @param pos: 写入位置 
	 * @param samplesPerSymbol 每个比特周期   
	 * @return 返回写入新的位置 
	 */
	private int writePreamble(short[] buf, int pos, int samplesPerSymbol) {
		// For 6 samples this gives 3 low then 3 high; all sizes from symbolsPerBit are even, so
		// both halves match.
		for (int m = 0; m < samplesPerSymbol; m++) {
			if (m < samplesPerSymbol / 2) {
				buf[pos + m] = LOW_LEVEL;
			} else {
				buf[pos + m] = HIGH_LEVEL;
			}
		}
		return pos + samplesPerSymbol;
	}

	private int writeSilence(short[] buf, int pos, int samplesPerSymbol) {
		for (int m = 0; m < samplesPerSymbol; m++) {
			if (m < samplesPerSymbol / 2) {
				buf[pos + m] = (short) 0;
			} else {
				buf[pos + m] = (short) 0;
			}
		}
		return pos + samplesPerSymbol;
	}

	private int writeInverse(short[] buf, int pos, int samplesPerSymbol) {
		for (int m = 0; m < samplesPerSymbol; m++) {
			if (m < samplesPerSymbol / 2) {
				buf[pos + m] = HIGH_LEVEL;
			} else {
				buf[pos + m] = LOW_LEVEL;
			}
		}
		return pos + samplesPerSymbol;
	}

	private int writeHigh(short[] buf, int pos, int samplesPerSymbol) {
		for (int m = 0; m < samplesPerSymbol; m++) {
			buf[pos + m] = HIGH_LEVEL;
		}
		return pos + samplesPerSymbol;
	}

	private int writeLow(short[] buf, int pos, int samplesPerSymbol) {
		for (int m = 0; m < samplesPerSymbol; m++) {
			buf[pos + m] = LOW_LEVEL;
		}
		return pos + samplesPerSymbol;
	}

	/**
	 * 根据level和前一采样点的电平写入一个比特信号
	 * @param level : 比特值
	 * @param buf : 写入的目标
	 * @param pos : 写入目标的位置
	 * @param samplesPerSymbol : 每个比特信号的长度
	 * @return 下一个写入的位置
	 */
	private int writeTransition(int level, short[] buf, int pos, int samplesPerSymbol) {
		// A 0 always changes level at the symbol boundary, because it starts opposite the last
		// sample. A 1 starts at the last sample's level, which lengthens the previous run by a
		// half symbol.
		if (pos == 0) {
			//起始位置 写preamble
			return writePreamble(buf, pos, samplesPerSymbol);
		} else if (level == 0) {
			//原本高电平 写preamble
			if (buf[pos - 1] == HIGH_LEVEL) {
				return writePreamble(buf, pos, samplesPerSymbol);
			}
			//原本低电平 写负电平
			else {
				return writeInverse(buf, pos, samplesPerSymbol);
			}
		} else {
			if (buf[pos - 1] == HIGH_LEVEL) {
				//上一时刻为高电平 写负电平
				return writeInverse(buf, pos, samplesPerSymbol);
			} else {
				//上一时刻为低电平 写正电平
				return writePreamble(buf, pos, samplesPerSymbol);
			}
		}
	}

	private int writeByte(byte data, short[] buf, int pos, int samplesPerSymbol) {
		int position = pos;
		//8个bit
		for (int m = 0; m < 8; m++) {
			int level = 1;  
			if ((data & 0x01) == 1) {
				level = 1;
				position = writeTransition(level, buf, position, samplesPerSymbol);
			}else{
				level = 0;
				position = writeTransition(level, buf, position, samplesPerSymbol);
			}
			//每次向右移动1位
			data = (byte) (data >> 1);
		}
		return position;
	}

	/**
	 * 写同步头 syncBits个零
	 * @param buf : 写入目标
	 * @param pos ：写入开始位置
	 * @param samplesPerSymbol : 每个信号点
	 * @return 下一个写入的位置
	 */
	private int writeSyncBits(short[] buf, int pos, int samplesPerSymbol) {
		int position = pos;

		// Generate zeros
		for (int m = 0; m < syncBits; m++) {
			// Repeated zeros produce equal half-symbol runs, 3 samples each at 6 samples per
			// symbol.
			position = writeTransition(0, buf, position, samplesPerSymbol);
		}

		return position;
	}

	private int writeWakeup(short[] buf, int pos, int samplesPerSymbol) {
		int position = pos;
		// With 300, this writes 210 zero bits and then 90 silent symbols. For counts not divisible
		// by 10, the two parts can sum to fewer than wakeupBits; for 15 they give 10 and 4, and
		// the rest of the buffer keeps Java's zero default.
		for (int m = 0; m < (wakeupBits * 7 / 10); m++) {
			position = writeTransition(0, buf, position, samplesPerSymbol);
		}
		for (int m = 0; m < (wakeupBits * 3 / 10); m++) {
			position = writeSilence(buf, position, samplesPerSymbol);
		}
		return position;
	}

	private int writeStartBit(short[] buf, int pos, int samplesPerSymbol) {
		// This reads the sample before pos, so at least one symbol must already be written; the
		// sync bits ensure that unless syncBits is 0.
		if (buf[pos - 1] == HIGH_LEVEL) {
			return writeTransition(SYMBOL_ZERO,
					buf, writeLow(buf, pos, samplesPerSymbol),
					samplesPerSymbol);
		} else {
			return writeTransition(SYMBOL_ZERO,
					buf, writeHigh(buf, pos, samplesPerSymbol),
					samplesPerSymbol);
		}
	}

	private int writeEndFrame(short[] buf, int pos, int samplesPerSymbol) {
		int position = pos;
		// Writes three full symbols at alternating levels, starting opposite the last sample:
		// after high it writes low, high, low.
		if (buf[pos - 1] == HIGH_LEVEL) {
			position = writeLow(buf, position,
					samplesPerSymbol);
			position = writeHigh(buf, position,
					samplesPerSymbol);
			position =  writeLow(buf, position, samplesPerSymbol);
		} else {
			position = writeHigh(buf, position,
					samplesPerSymbol);
			position = writeLow(buf, position,
					samplesPerSymbol);
			position =  writeHigh(buf, position, samplesPerSymbol);
		}
		return position;
	}

	// 主逻辑
	public short[] encodeBytes(final byte[] data, int sampleRate, int baudrate) {
		//标记编码开始
		Timing.markEncodeStart();
		//算出每比特信号对应的采样点数
		int samplesPerSymbol = symbolsPerBit(baudrate, sampleRate);
		// Returns null when symbolsPerBit rejects the baud rate and sample rate pair.
		if (samplesPerSymbol == -1)
			return null;
		//根据数据长度和每比特采样点数计算出总的采样点数
		final short[] buf = new short[countSamples(data.length, samplesPerSymbol)];
		//中间变量
		int position = 0;
		int m = 0;
		//写同步头 同步0信号syncBits个
		position = writeSyncBits(buf, position, samplesPerSymbol);
		do {
			//写开始位
			position = writeStartBit(buf, position, samplesPerSymbol);
			//每组最多写4个字节
			for (int n = 0; n < 4; n++) { // Round to 1/4 byte
				if (m < data.length) {
					//写字节 8个bit 8个信号值 
					position = writeByte(data[m], buf, position,
							samplesPerSymbol);
					m++;
				} else {
					break;
				}
			}
		} while (m < data.length);
		//写结束帧
		position = writeEndFrame(buf, position, samplesPerSymbol);
		// 写唤醒信号
		writeWakeup(buf, position, samplesPerSymbol);
		//标记结束编码
		Timing.markEncodeEnd();
		
		return buf;
	}

	public short[] encodeSymbolCount(int baudrate, int sampleRate) {
		int position = 0;
		int samplesPerSymbol = symbolsPerBit(baudrate, sampleRate);
		if (samplesPerSymbol == -1)
			return null;
		// Holds the sync bits plus 6 symbols: 2 for the start bit, 1 for the single bit and 3 for
		// the end frame; at 6 samples per symbol that is 420.
		final short[] buf = new short[syncBits * samplesPerSymbol + 6 * samplesPerSymbol];

		// Write sync zeros
		position = writeSyncBits(buf, position, samplesPerSymbol);

		position = writeStartBit(buf, position, samplesPerSymbol);

		position = writeTransition(SYMBOL_ZERO,
				buf, position, samplesPerSymbol);

		// Write trailer
		writeEndFrame(buf, position, samplesPerSymbol);

		return buf;
	}

	/**
	 * encode markers
	 * @param baudrate : 波特率类型
	 * @param sampleRate : 采样率
	 * @return 采样序列
	 */
	public short[] encodeMarkers(int baudrate, int sampleRate) {
		int position = 0;
		int samplesPerSymbol = symbolsPerBit(baudrate, sampleRate);
		if (samplesPerSymbol == -1)
			return null;
		final short[] buf = new short[syncBits * samplesPerSymbol + 6 * samplesPerSymbol];

		// Write zeros
		position = writeSyncBits(buf, position, samplesPerSymbol);

		position = writeStartBit(buf, position, samplesPerSymbol);

		// This is the same layout as encodeSymbolCount except that the single bit is a 1.
		position = writeTransition(SYMBOL_ONE,
				buf, position, samplesPerSymbol);

		// Write tail
		writeEndFrame(buf, position, samplesPerSymbol);

		return buf;
	}

	// 找到对应波特率与采样率的组合
	private int symbolsPerBit(int baudrate, int sampleRate) {
		// Baud rate type 3 uses 6 samples per symbol at any sample rate. Type 0 depends on the
		// rate, so 22050 gives 12, and any other pair gives -1.
		if (baudrate == 3) {//14700bps
			return SAMPLES_PER_SYMBOL_LOW;
		} else if (baudrate == 0) {//3675bps
			if (sampleRate == RATE_44100) {
				return SAMPLES_PER_SYMBOL_HIGH;
			} else if (sampleRate == RATE_22050) {
				return SAMPLES_PER_SYMBOL_MID;
			} else if (sampleRate == RATE_11025) {
				return SAMPLES_PER_SYMBOL_LOW;
			}
		}
		return -1;
	}

}
