package com.cylalix.audio.driver.core.adjust;

/**
 * Chain D's encoder: differential biphase, least significant bit first. Each bit changes level at
 * its middle, a 0 also at its start. The frame is a preamble of bitScale 0-bits, then for every
 * group of up to 4 bytes a marker (a whole cell opposite the last level) and a 0-bit before the
 * bytes, then 3 alternating whole cells as the end, frameScale * 7 / 10 0-bits and silence up to
 * frameScale cells. A cell lasts 24, 12 or 6 samples at 44100, 22050 or 11025 Hz in mode 0, and 6
 * in mode 3. The levels and lengths are static: DovilaApi sets them for every command.
 */
public class WaveBuilder {
	private static short highLevel = (short) (Short.MAX_VALUE / 2);
	private static short lowLevel = (short) (Short.MIN_VALUE / 2);
	public static int bitScale = 184;
	public static int frameScale = 184;

	public static void setHighLevel(short level) {
		highLevel = level;
	}

	public static void setLowLevel(short level) {
		lowLevel = level;
	}

	/** The waveform of data, or null for an unsupported mode and rate. */
	public short[] buildWave(byte[] data, int sampleRate, int mode) {
		int period = getPeriod(mode, sampleRate);
		if (period == -1) {
			return null;
		}
		int groups = Math.max(1, (data.length + 3) / 4);
		short[] out = new short[(bitScale + groups * 2 + data.length * 8 + 3 + frameScale) * period];
		int loc = writePreamble(out, period);
		int index = 0;
		do {
			loc = writeMarker(out, loc, period);
			for (int i = 0; i < 4 && index < data.length; i++, index++) {
				for (int b = 0; b < 8; b++) {
					loc = writeBit((data[index] >> b) & 1, out, loc, period);
				}
			}
		} while (index < data.length);
		loc = writeEnd(out, loc, period);
		for (int i = 0; i < frameScale * 7 / 10; i++) {
			loc = writeBit(0, out, loc, period);
		}
		return out;
	}

	/** The repeat request: preamble, marker and a single 1-bit, then the end. */
	public short[] buildSyncWave(int mode, int sampleRate) {
		int period = getPeriod(mode, sampleRate);
		if (period == -1) {
			return null;
		}
		short[] out = new short[(bitScale + 6) * period];
		int loc = writePreamble(out, period);
		loc = writeMarker(out, loc, period);
		loc = writeBit(1, out, loc, period);
		writeEnd(out, loc, period);
		return out;
	}

	private int getPeriod(int mode, int sampleRate) {
		if (mode == 3) {
			return 6;
		}
		if (mode == 0 && (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025)) {
			return sampleRate * 2 / 3675;
		}
		return -1;
	}

	private int writePreamble(short[] out, int period) {
		int loc = 0;
		for (int i = 0; i < bitScale; i++) {
			loc = writeBit(0, out, loc, period);
		}
		return loc;
	}

	private int writeBit(int value, short[] out, int loc, int period) {
		boolean previousHigh = loc == 0 || out[loc - 1] == highLevel;
		boolean firstHigh = value == 1 ? previousHigh : !previousHigh;
		if (loc == 0) {
			firstHigh = false;
		}
		fill(out, loc, period / 2, firstHigh);
		fill(out, loc + period / 2, period - period / 2, !firstHigh);
		return loc + period;
	}

	private int writeMarker(short[] out, int loc, int period) {
		fill(out, loc, period, out[loc - 1] != highLevel);
		return writeBit(0, out, loc + period, period);
	}

	private int writeEnd(short[] out, int loc, int period) {
		for (int i = 0; i < 3; i++) {
			fill(out, loc, period, out[loc - 1] != highLevel);
			loc += period;
		}
		return loc;
	}

	private void fill(short[] out, int from, int count, boolean high) {
		for (int i = from; i < from + count; i++) {
			out[i] = high ? highLevel : lowLevel;
		}
	}
}
