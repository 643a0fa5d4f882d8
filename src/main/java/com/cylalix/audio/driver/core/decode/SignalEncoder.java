/*
 * Builds a two-level audio waveform that carries a byte array, one bit per period of 24, 12 or 6
 * samples. Every bit changes level in mid-period, and a further change at the start of the period
 * marks a 0; bytes go least significant bit first. encodeBytes sizes the track with countSamples,
 * then writes a preamble of 0 bits, groups of up to four bytes each led by a start mark, an end
 * mark and a tail. Each writer takes the next free index and returns the index after its output;
 * writeBit and the marks read the sample just before that index to choose their levels. Levels and
 * counts are static, so changes affect every instance.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util2.TimingProfiler;

/**
 * 音频信号编码器
 *
 */
public class SignalEncoder {
	/** 设置的音量高低值 */
	private static short highLevel = (short) (Short.MAX_VALUE / 2);
	/**
	 * With highLevel, defaults to about half of full scale: 16383 high and -16384 low.
	 */
	private static short lowLevel = (short) (Short.MIN_VALUE / 2);
	/**设置默认的静音时间*/
	public static  int leadSilence = 100;
	public static int trailSilence = 100;
	/**开始传输前引导码的位数**/
	public static int bitScale = 64;
	/**传输结束时尾部的码元个数，前七成发码，后三成静音**/
	public static int frameScale = 300;
	/**上次发送的信号**/
	public static int lastSample = 0;
	/**引导码已经发送数量**/
	public static int sampleCount = 0;
	/**  普通编码模式，码周期由采样率决定 */
	public static final int MODE_IDLE = 0;
	/**  发标记(？)*/
	public static final int MODE_MARK = 1;
	/** 发空格(？)*/
	public static final int MODE_SPACE = 2;
	/** 固定使用 11025 采样率对应的码周期 */
	public static final int MODE_SYNC = 3;

	/** 发射频率 */
	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;

	/**
	 * 获取高电平值
	 * @return 高电平值
	 */
	public static short getHighLevel() {
		return highLevel;
	}

	/**
	 * 设置高电平值
	 * @param highLevel value
	 */
	public static void setHighLevel(short highLevel) {
		SignalEncoder.highLevel = highLevel;
	}

	/**
	 * 获取低电平值
	 * @return 低电平值
	 */
	public static short getLowLevel() {
		return lowLevel;
	}

	/**
	 * 设置低电平值
	 * @param lowLevel
	 */
	public static void setLowLevel(short lowLevel) {
		SignalEncoder.lowLevel = lowLevel;
	}

	/** 44100时，每个码周期所用点数 */
	private static final int PERIOD_44100 = 24;
	/** 22050时，每个码周期所用点数 */
	private static final int PERIOD_22050 = 12;
	/** 11025时，每个码周期所用点数 */
	private static final int PERIOD_11025 = 6;

	/**
	 * 计算指定大小的数据，生成波形所用的点数
	 * @param byteCount 数据字节数
	 * @param period 周期采样点个数
	 * @return 波形总采样点数
	 */
	private int countSamples(int byteCount, int period) {
		// Has to match what encodeBytes writes. Example at period 24 with 5 bytes: 1536 preamble,
		// 48 + 4 * 192 for the first group, 48 + 192 for the second, 72 end and 7200 tail give
		// 9864. Empty data still counts one start mark, as the do-while writes one.
		int presample = bitScale * period;// 引导码占用采样点的数量
		int postsample = frameScale * period;
		// 每组数据前的起始位占用的采样点数量
		int syncLength = period * 2;
		// 数据结束位占用的采样点数量
		int endLength = period * 3;

		int index = 0;
		int total = presample;

		do {
			total += syncLength;
			int i;
			for (i = 0; i < 4 && index < byteCount; i++, index++) {
				total += period * 8;
			}
		} while (index < byteCount);
		total += endLength;
		total += postsample;
		return total;
	}

	/**
	 * 产生0，1序列的开始沿
	 * @param out 波形存储
	 * @param index 存储位置
	 * @param period 采样个数
	 * @return 当前位置号
	 */
	private int writeLowThenHigh(short[] out, int index, int period) {
		int midpoint = period / 2;
		for (int i = 0; i < period; i++) {
			if (i < midpoint) {
				out[index + i] = lowLevel;
			} else {
				out[index + i] = highLevel;
			}
		}
		return index + period;
	}

	/**
	 * A later writeBit reads the trailing 0 as not high.
	 */
	private int writeSilence(short[] out, int index, int period) {
		int midpoint = period / 2;
		for (int i = 0; i < period; i++) {
			if (i < midpoint) {
				out[index + i] = 0;
			} else {
				out[index + i] = 0;
			}
		}
		return index + period;
	}

	/**
	 * 产生0，1序列的结束沿
	 * @param out 波形存储
	 * @param index 存储位置
	 * @param period 采样个数
	 * @return 当前位置号
	 */
	private int writeHighThenLow(short[] out, int index, int period) {
		int midpoint = period / 2;

		for (int i = 0; i < period; i++) {
			if (i < midpoint) {
				out[index + i] = highLevel;
			} else {
				out[index + i] = lowLevel;
			}
		}
		return index + period;
	}

	/**
	 * 占空比为1的高电平
	 * @param out
	 * @param index
	 * @param period
	 * @return
	 */
	private int writeHigh(short[] out, int index, int period) {

		for (int i = 0; i < period; i++) {
			out[index + i] = highLevel;
		}
		return index + period;
	}

	private int writeLow(short[] out, int index, int period) {
		for (int i = 0; i < period; i++)
			out[index + i] = lowLevel;
		return index + period;
	}

	private int writeBit(int value, short[] out, int index, int period) {
		// At index 0 there is no previous level, so the first bit starts low. Otherwise a 0 starts
		// opposite the previous sample and a 1 starts at it. Example: after a high sample, bit 1
		// gives high then low and bit 0 gives low then high.
		if (index == 0)
			return writeLowThenHigh(out, index, period);
		if (value == 0) {
			if (out[index - 1] == highLevel) {
				return writeLowThenHigh(out, index, period);
			}
			return writeHighThenLow(out, index, period);
		}
		if (out[index - 1] == highLevel) {
			return writeHighThenLow(out, index, period);
		}
		return writeLowThenHigh(out, index, period);
	}

	/**
	 * The shift sign-extends, but only the eight original bits ever reach the low position.
	 */
	private int writeByte(byte value, short[] out, int index, int period) {
		int loc = index;

		for (int i = 0; i < 8; i++) {
			if ((value & 1) == 1) {
				loc = writeBit(1, out, loc, period);
			} else {
				loc = writeBit(0, out, loc, period);
			}
			value = (byte) (value >> 1);
		}
		return loc;
	}

	/**
	 * Consecutive 0 bits make a square wave that changes level every half period: low, high, low,
	 * high and so on.
	 */
	private int writePreamble(short[] out, int index, int period) {
		int loc = index;

		for (int i = 0; i < bitScale; i++) {
			loc = writeBit(0, out, loc, period);
		}
		return loc;
	}

	private int writeTail(short[] out, int index, int period) {
		int loc = index;

		// With frameScale 300 this writes 210 periods of 0 bits and then 90 of silence, filling
		// the 300 periods countSamples reserved. With other values the two integer parts can add
		// up to fewer periods, and the remaining samples keep their initial 0.
		for (int i = 0; i < frameScale * 7 / 10; i++) {
			loc = writeBit(0, out, loc, period);
		}
		for (int i = 0; i < frameScale * 3 / 10; i++) {
			loc = writeSilence(out, loc, period);
		}
		return loc;
	}

	/**
	 * Needs a sample before index, which the preamble provides. A full period opposite the
	 * previous level followed by a 0 bit gives the half slots a, a, -a, a; after a high sample
	 * that is low, low, high, low.
	 */
	private int writeStartBit(short[] out, int index, int period) {
		int loc = index;

		if (out[loc - 1] == highLevel) {
			loc = writeLow(out, loc, period);

			loc = writeBit(0, out, loc, period);
		} else {
			loc = writeHigh(out, loc, period);

			loc = writeBit(0, out, loc, period);
		}
		return loc;
	}

	/**
	 * Three full periods of alternating level, starting opposite the previous sample: after high
	 * it writes low, high, low, the three periods countSamples reserves as endLength.
	 */
	private int writeEndBit(short[] out, int index, int period) {
		int loc = index;
		if (out[loc - 1] == highLevel) {
			loc = writeLow(out, loc, period);
			loc = writeHigh(out, loc, period);

			loc = writeLow(out, loc, period);
		} else {
			loc = writeHigh(out, loc, period);
			loc = writeLow(out, loc, period);

			loc = writeHigh(out, loc, period);
		}
		return loc;
	}

	/**
	 * 将指定的字节数组转码为声音波形
	 * @param data
	 *            要转码的二进制数据
	 * @param sampleRate
	 *            转码输出的采样率
	 * @param mode
	 *            编码模式，参考本类中的 MODE_XXX 常量
	 * @return 转码后的音频波形
	 */
	public short[] encodeBytes(byte[] data, int sampleRate, int mode) {
		int size = 0;
		TimingProfiler.markEncodeStart();

		int period = getPeriod(mode, sampleRate);
		// An unsupported mode or rate returns null before anything is allocated.
		if (period == -1) {
			return null;
		}

		short[] track = new short[countSamples(data.length, period)];
		int loc = 0;

		int offset = 0;
		loc = writePreamble(track, offset, period);
		offset = loc;
		// Each pass writes a start mark and up to four bytes, and the do-while writes one start
		// mark even for empty data.
		do {

			offset = writeStartBit(track, offset, period);

			loc = offset;

			int i;
			for (i = 0; i < 4 && size < data.length; i++, size++) {
				loc = writeByte(data[size], track, loc, period);
			}

			offset = loc;
		} while (size < data.length);
		offset = writeEndBit(track, offset, period);
		offset = writeTail(track, offset, period);
		TimingProfiler.markEncodeEnd();
		return track;
	}

	/**
	 * 生成只含单个 0 位的帧波形
	 * @param mode 编码模式
	 * @param sampleRate 采样率
	 * @return 转码后的音频波形
	 */
	public short[] encodeFrame(int mode, int sampleRate) {
		int period = getPeriod(mode, sampleRate);
		if (period == -1) {
			return null;
		}

		int loc = 0;
		// Six periods follow the preamble: two for the start mark, one for the bit and three for
		// the end mark; no tail is added.
		short[] track = new short[period * bitScale + period * 6];

		int offset = 0;
		offset = writePreamble(track, offset, period);
		offset = writeStartBit(track, offset, period);
		offset = writeBit(0, track, offset, period);
		offset = writeEndBit(track, offset, period);

		return track;
	}

	/**
	 * 生成只含单个 1 位的帧波形
	 * @param mode 编码模式
	 * @param sampleRate 设置采样率
	 * @return 转码后的音频波形
	 */
	public short[] encodeFrameInverted(int mode, int sampleRate) {
		int period = getPeriod(mode, sampleRate);
		if (period == -1) {
			return null;
		}

		int loc = 0;
		// Same layout as encodeFrame, with a 1 bit.
		short[] track = new short[period * bitScale + period * 6];

		int offset = 0;
		offset = writePreamble(track, offset, period);
		offset = writeStartBit(track, offset, period);
		offset = writeBit(1, track, offset, period);
		offset = writeEndBit(track, offset, period);
		return track;
	}

	/**
	 * 获得一个码周期所占的采样点个数
	 * @param mode 编码模式
	 * @param sampleRate 采样率
	 * @return 周期采样点个数
	 */
	private int getPeriod(int mode, int sampleRate) {
		// MODE_SYNC uses 6 samples at any rate; MODE_IDLE picks 24, 12 or 6 for 44100, 22050 or
		// 11025. MODE_MARK, MODE_SPACE and any other mode or rate give -1, which the encoders turn
		// into null.
		int period = -1;
		if (mode == MODE_SYNC) {
			period = PERIOD_11025;
		} else if (mode == MODE_IDLE) {
			if (sampleRate == RATE_44100) {
				period = PERIOD_44100;
			} else if (sampleRate == RATE_22050) {
				period = PERIOD_22050;
			} else if (sampleRate == RATE_11025) {
				period = PERIOD_11025;
			}
		}
		return period;
	}
}
