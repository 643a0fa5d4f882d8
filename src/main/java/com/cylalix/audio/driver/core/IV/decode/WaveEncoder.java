/*
 * Turns bytes into a PCM square-wave frame in which each symbol fills harfBit samples and always
 * flips level at its middle. A 0 symbol also flips at its start, while a 1 keeps the previous
 * level there. A frame is a preamble of 0 symbols, then groups of up to four bytes, each led by a
 * start mark, then a three-slot stop mark and a tail. Levels and lengths are static, so changing
 * them affects every instance. Each writer returns the next free index, which the caller passes to
 * the next writer.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.TimingStats;

public class WaveEncoder {
	public static int highLevelCount = 100;
	public static int lowLevelCount = 100;
	public static int preambleBits = 64;
	public static int tailBits = 300;

	public static int phase = 0;
	public static int index = 0;

	public static final int BIT_ZERO = 0;
	public static final int BIT_ONE = 1;
	public static final int SYMBOL_2 = 2;
	public static final int SYMBOL_3 = 3;
	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;
	private static final int SAMPLES_11025 = 6;
	private static final int SAMPLES_44100 = 24;
	private static final int SAMPLES_22050 = 12;
	/**
	 * 0x3FFF is 16383, and 0xC000 cast to short is -16384, about half of full scale on either
	 * side.
	 */
	private static short highLevel = (short) 0x3FFF;
	private static short lowLevel = (short) 0xC000;

	public static short getHighLevel() {
		return highLevel;
	}

	public static void setHighLevel(final short highLevel) {
		WaveEncoder.highLevel = highLevel;
	}

	public static short getLowLevel() {
		return lowLevel;
	}

	public static void setLowLevel(final short lowLevel) {
		WaveEncoder.lowLevel = lowLevel;
	}

	/**
	 * Must match encodeFrame: the preamble, two start slots per group of up to four bytes, eight
	 * slots per byte, three stop slots and the whole tail. E.g. 3 bytes at harfBit 12 give 768 +
	 * 24 + 288 + 36 + 3600 = 4716 samples.
	 */
	private int calcLength(final int len, final int harfBit) {
		int offset = 0;
		final int preamble = WaveEncoder.preambleBits * harfBit;
		final int tail = WaveEncoder.tailBits * harfBit;
		final int bit = harfBit * 2;
		final int stop = harfBit * 3;
		offset += preamble;
		int i = 0;
		do {
			offset += bit;
			for (int j = 0; j < 4 && i < len; ++j, ++i)
				offset += harfBit * 8;
		} while (i < len);
		offset += stop + tail;
		return offset;
	}

	private int writeLowThenHigh(final short[] buff, final int offset, final int harfBit) {
		// Every supported harfBit (6, 12 or 24) is even, so the two halves are equal.
		for (int i = 0; i < harfBit; ++i)
			if (i < harfBit / 2)
				buff[offset + i] = WaveEncoder.lowLevel;
			else
				buff[offset + i] = WaveEncoder.highLevel;
		return offset + harfBit;
	}

	private int writeSilence(final short[] buff, final int offset, final int harfBit) {
		// Zero samples do not equal highLevel, so a symbol written after silence treats the
		// previous level as low.
		for (int i = 0; i < harfBit; ++i)
			if (i < harfBit / 2)
				buff[offset + i] = 0;
			else
				buff[offset + i] = 0;
		return offset + harfBit;
	}

	private int writeHighThenLow(final short[] buff, final int offset, final int harfBit) {
		for (int i = 0; i < harfBit; ++i)
			if (i < harfBit / 2)
				buff[offset + i] = WaveEncoder.highLevel;
			else
				buff[offset + i] = WaveEncoder.lowLevel;
		return offset + harfBit;
	}

	private int writeHigh(final short[] buff, final int offset, final int harfBit) {
		for (int i = 0; i < harfBit; ++i)
			buff[offset + i] = WaveEncoder.highLevel;
		return offset + harfBit;
	}

	private int writeLow(final short[] buff, final int offset, final int harfBit) {
		for (int i = 0; i < harfBit; ++i)
			buff[offset + i] = WaveEncoder.lowLevel;
		return offset + harfBit;
	}

	private int writeTransition(final int val, final short[] buff, final int offset, final int harfBit) {
		// The previous sample decides the half order. For val 0 the slot starts at the opposite
		// level, for val 1 at the same level, and both flip at mid-slot. At offset 0 there is no
		// previous sample, so the slot starts low.
		if (offset == 0)
			return this.writeLowThenHigh(buff, offset, harfBit);
		else if (val == 0)
			if (buff[offset - 1] == WaveEncoder.highLevel)
				return this.writeLowThenHigh(buff, offset, harfBit);
			else
				return this.writeHighThenLow(buff, offset, harfBit);
		else if (buff[offset - 1] == WaveEncoder.highLevel)
			return this.writeHighThenLow(buff, offset, harfBit);
		else
			return this.writeLowThenHigh(buff, offset, harfBit);
	}

	private int writeByte(byte byt, final short[] buff, final int offset, final int harfBit) {
		int position = offset;
		// Least significant bit first. byt >>= 1 sign-extends, but only the low bit is read on
		// each of the eight passes, so 0x05 sends 1,0,1,0,0,0,0,0.
		for (int i = 0; i < 8; ++i, byt >>= 1)
			if ((byt & 1) == 1)
				position = this.writeTransition(1, buff, position, harfBit);
			else
				position = this.writeTransition(0, buff, position, harfBit);
		return position;
	}

	private int writePreamble(final short[] buff, final int offset, final int harfBit) {
		int position = offset;
		for (int i = 0; i < WaveEncoder.preambleBits; ++i)
			position = this.writeTransition(0, buff, position, harfBit);
		return position;
	}

	private int writeTail(final short[] buff, final int offset, final int harfBit) {
		int position = offset;
		// With tailBits 300 this writes 210 zero symbols, then 90 silent slots. If tailBits is not
		// a multiple of 10, integer division leaves some slots unwritten, and they stay zero.
		for (int i = 0; i < WaveEncoder.tailBits * 7 / 10; ++i)
			position = this.writeTransition(0, buff, position, harfBit);
		for (int i = 0; i < WaveEncoder.tailBits * 3 / 10; ++i)
			position = this.writeSilence(buff, position, harfBit);
		return position;
	}

	private int writeStartBit(final short[] buff, final int offset, final int harfBit) {
		int position = offset;
		// Reads buff[position - 1], so a sample must already be written, which the preamble
		// supplies while preambleBits is positive. A flat slot at the opposite level, with no mid
		// flip, marks the group start and is followed by a 0 symbol.
		if (buff[position - 1] == WaveEncoder.highLevel) // 如果前一个电平是高电平
		{
			position = this.writeLow(buff, position, harfBit); // 先写出2*半bit的低电平
			position = this.writeTransition(0, buff, position, harfBit);
		} else // 如果前一个电平是低电平
		{
			position = this.writeHigh(buff, position, harfBit);
			position = this.writeTransition(0, buff, position, harfBit);
		}
		return position;
	}

	private int writeStopBit(final short[] buff, final int offset, final int harfBit) {
		// Three flat slots that alternate, starting opposite the last level: after high it writes
		// low, high, low.
		if (buff[offset - 1] == WaveEncoder.highLevel)
			return this.writeLow(buff, this.writeHigh(buff, this.writeLow(buff, offset, harfBit), harfBit), harfBit);
		else
			return this.writeHigh(buff, this.writeLow(buff, this.writeHigh(buff, offset, harfBit), harfBit), harfBit);
	}

	public short[] encodeFrame(final byte[] bytes, final int sampleRate, final int baudRate) {
		TimingStats.markEncodeStart();

		int position = 0;
		short[] codewave = null;
		// The third parameter is the baud code; an unsupported pair yields -1, and the method then
		// returns null.
		final int harfBit = this.samplesPerBit(baudRate, sampleRate);
		if (harfBit == -1)
			return codewave;
		// 计算字节流长度
		final int byteslen = this.calcLength(bytes.length, harfBit);
		codewave = new short[byteslen];
		position = this.writePreamble(codewave, position, harfBit);
		int i = 0;
		// The do-while writes one start mark even for an empty array, as calcLength's do-while
		// counts one.
		do {
			position = this.writeStartBit(codewave, position, harfBit);
			for (int j = 0; j < 4 && i < bytes.length; ++j, ++i)
				position = this.writeByte(bytes[i], codewave, position, harfBit);
		} while (i < bytes.length);
		position = this.writeStopBit(codewave, position, harfBit);
		position = this.writeTail(codewave, position, harfBit);
		TimingStats.markEncodeEnd();
		return codewave;
	}

	public short[] encodeHeader(final int baudRate, final int sampleRate) {
		int position = 0;
		short[] codewave = null;
		final int harfBit = this.samplesPerBit(baudRate, sampleRate);
		if (harfBit == -1)
			return codewave;
		// The preamble plus six slots: two for the start mark, one 0 symbol and three for the
		// stop, with no tail.
		final int byteslen = WaveEncoder.preambleBits * harfBit + 6 * harfBit;
		codewave = new short[byteslen];
		position = this.writePreamble(codewave, position, harfBit);
		position = this.writeStartBit(codewave, position, harfBit);
		position = this.writeTransition(0, codewave, position, harfBit);
		position = this.writeStopBit(codewave, position, harfBit);
		return codewave;
	}

	public short[] encodeTone(final int baudRate, final int sampleRate) {
		int position = 0;
		short[] codewave = null;
		final int harfBit = this.samplesPerBit(baudRate, sampleRate);
		if (harfBit == -1)
			return codewave;
		final int byteslen = WaveEncoder.preambleBits * harfBit + 6 * harfBit;
		codewave = new short[byteslen];
		position = this.writePreamble(codewave, position, harfBit);
		position = this.writeStartBit(codewave, position, harfBit);
		// Same layout as encodeHeader, except the single symbol is a 1.
		position = this.writeTransition(1, codewave, position, harfBit);
		position = this.writeStopBit(codewave, position, harfBit);
		return codewave;
	}

	private int samplesPerBit(final int baudRate, final int sampleRate) {
		int harfBit = -1;
		// Code 3 uses 6 samples at any rate, and code 0 uses 24, 12 or 6 for 44100, 22050 or
		// 11025. Anything else gives -1.
		if (baudRate == 3)
			harfBit = WaveEncoder.SAMPLES_11025;

		else if (baudRate == 0) {
			if (sampleRate == 44100)
				harfBit = WaveEncoder.SAMPLES_44100;
			else if (sampleRate == 22050)
				harfBit = WaveEncoder.SAMPLES_22050;
			else if (sampleRate == 11025)
				harfBit = WaveEncoder.SAMPLES_11025;
		}
		return harfBit;

	}
}
