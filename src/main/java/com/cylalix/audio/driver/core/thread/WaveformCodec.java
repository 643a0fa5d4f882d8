/*
 * Encodes bytes as a 16-bit PCM waveform in which each bit fills one unit of a fixed sample count,
 * split into two half-unit levels. encode sizes the buffer with computeSampleCount, then writes a
 * preamble of 0 bits, groups of up to four bytes each led by a start sequence, an end sequence and
 * a trailer. Each writer takes an index and returns the index past its output, and most of them
 * pick levels from the last written sample, so calls must run in order on one buffer.
 */
package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.util.Profiler;

public class WaveformCodec {

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	   
	public static final int SAMPLE_RATE_44100 = 44100;
	public static final int SAMPLE_RATE_22050 = 22050;
	public static final int SAMPLE_RATE_11025 = 11025;
	
	public static int levelA = 100;
	public static int levelB = 100;

	private static final int FRAMES_PER_44100 = 24;		// 每个码元的采样数
	private static final int FRAMES_PER_22050 = 12;
	private static final int FRAMES_PER_11025 = 6;
	/**
	 * These values are static and shared by all instances. The writers detect the current level by
	 * comparing a sample with highValue, so the two values must differ, and a 0 sample counts as
	 * not high.
	 */
	private static short highValue = (short)16383;
	private static short lowValue = (short)-16384;
	/**
	 * computeSampleCount and the writers read these separately, so both must stay fixed during an
	 * encode.
	 */
	public static int preambleUnits = 64;				// preamble码元的个数
	public static int trailerUnits = 300;				// trailer码元的个数
	public static int offset = 0;
	public static int counter = 0;
	
	public static short getHighValue() {
		return highValue;
	}
	public static void setHighValue(short value) {
		highValue = value;
	}
	public static short getLowValue() {
		return lowValue;
	}
	public static void setLowValue(short value) {
		lowValue = value;
	}
	/**
	 * 计算需要的short长度
	 * @param byteLength 要编码的数据的byte长度
	 */
	private int computeSampleCount(int byteLength, int frames_per_common_byte) {
		// For 5 bytes at 24 samples per unit: 64*24 + (2+32)*24 + (2+8)*24 + 3*24 + 300*24 = 9864.
		// Empty input still counts one start sequence, which matches the do-while in encode.
		int length = 0;
		int preambleCount = preambleUnits * frames_per_common_byte;
		int trailerCount = trailerUnits * frames_per_common_byte;
		int startSequenceCount = 2 * frames_per_common_byte;
		int endSequenceCount = 3 * frames_per_common_byte;
		int byteSamle = 8 * frames_per_common_byte;
		int i = 0;
		
		length += preambleCount;
		do {
			length += startSequenceCount;
			
			for (int j = 0; j < 4 && i < byteLength; j++, i++) {
				length += byteSamle;
			}
		} while(i < byteLength);
		
		length += endSequenceCount;
		length += trailerCount;
		
		return length;
	}
	
	/**
	 * 先写一个低电平，后写一个高电平
	 */
	private int writeLowThenHigh(short [] buffer, int index, int frames_per_common_bit) {
		// When the unit is odd the high part is one sample longer, so 7 gives 3 low and 4 high.
		for (int i = 0; i < frames_per_common_bit; i++) {
			if (i < frames_per_common_bit / 2) {
				// 先写一个低电平
				buffer[index + i] = lowValue;
			} else {
				// 后写一个高电平
				buffer[index + i] = highValue;
			}
		}
		
		index += frames_per_common_bit;
		
		return index;
	}
	/**
	 * 静默
	 */
	private int writeSilence(short []buffer, int index, int frames_per_common_bit) {
		for (int i = 0; i < frames_per_common_bit; i++) {
			if (i < frames_per_common_bit / 2) 
				buffer[index + i] = 0;
			else
				buffer[index + i] = 0;
		}
		
		index += frames_per_common_bit;
		
		return index;
	}
	
	/**
	 * 先写一个高电平，后写一个低电平
	 */
	private int writeHighThenLow(short [] buffer, int index, int frames_per_common_bit) {
		for (int i = 0; i < frames_per_common_bit; i++) {
			if (i < frames_per_common_bit / 2) {
				// 先写一个高电平
				buffer[index + i] = highValue;
			} else {
				// 后写一个低电平
				buffer[index + i] = lowValue;
			}
		}
		
		index += frames_per_common_bit;
		return index;
	}
	

	/**
	 * 写一个高电平波形
	 */
	private int writeHigh(short [] buffer, int index, int frames_per_common_bit) {		
		for (int i = 0; i < frames_per_common_bit; i++) {
			buffer[index + i] = highValue;
		}
		
		index += frames_per_common_bit;
		
		return index;
	}
	
	/**
	 * 写一个低电平波形
	 */
	private int writeLow(short [] buffer, int index, int frames_per_common_bit) {
		for (int i = 0; i < frames_per_common_bit; i++) {
			buffer[index + i] = lowValue;
		}
		
		index += frames_per_common_bit;
		
		return index;
	}
	/**
	 * 写电平跳变
	 * @param data				要写的位值, 0 或 1
	 * @param buffer			要写的数据缓存
	 * @param index				在buffer中的index
	 * @param frames_per_common	每个数据需要的帧数
	 * @return					写完后在buffer中的index
	 */
	private int writeTransition(int data, short [] buffer, int index, int frames_per_common) {
		// A 0 bit starts at the level opposite the previous sample, which adds an edge at the unit
		// boundary, while a 1 bit has only its mid-unit edge. A previous silent sample counts as
		// low. At index 0 the unit is low-then-high whatever the bit.
		if (index == 0) {
			// 如果是从头开始写，则写入LowHigh电平跳变
			index = writeLowThenHigh(buffer, index, frames_per_common);
			return index;
		}
		
		int bit = data;
		if (bit == 0) {
			// 如果bit是写0, 上一个值是高电平
			if (buffer[index - 1] == highValue) {
				index = writeLowThenHigh(buffer, index, frames_per_common);
				return index;
			}
			
			// 如果bit是写0, 上一个值不是高电平
			index = writeHighThenLow(buffer, index, frames_per_common);
			return index;
		}
		
		if (buffer[index - 1] == highValue) {
			index = writeHighThenLow(buffer, index, frames_per_common);
			return index;
		}
		
		index = writeLowThenHigh(buffer, index, frames_per_common);
		return index;
	}
	
	/**
	 * 写一个字节, 低位在前
	 */
	private int writeByte(byte data, short []buffer, int index, int frames_per_common) {
		// For example, 0x05 sends 1,0,1,0,0,0,0,0. The sign-extending shift only fills the high
		// bits, so it never reaches the tested bit 0 within eight rounds.
		int i = 0;
		int bit = 1;
		byte byteData = data;
		for (i = 0; i < 8; i++) {
			bit = byteData & 0x01;
			if (bit == 0x01) {
				// 写1
				index = writeTransition(1, buffer, index, frames_per_common);
			} else {
				// 写0
				index = writeTransition(0, buffer, index, frames_per_common);
			}
			
			byteData = (byte)(byteData >> 1);
		}
			
		return index;
	}
	
	private int writePreamble(short []buffer, int index, int frames_per_common) {
		// Writes preambleUnits 0 bits, and the first one takes the index-0 low-then-high path.
		for (int i = 0; i < preambleUnits; i++) {
			index = writeTransition(0, buffer, index, frames_per_common);
		}
		
		return index;
	}
	
	private int writeTrailer(short []buffer, int index, int frames_per_common) {
		// Integer division splits trailerUnits 70/30: 300 gives 210 bits and 90 silent units,
		// while 5 gives 3 and 1, which leaves the last allocated unit at 0.
		for (int i = 0; i < trailerUnits * 7 / 10; i++) {
			index = writeTransition(0, buffer, index, frames_per_common);
		}
		
		for (int i = 0; i < trailerUnits * 3 / 10; i++) {
			index = writeSilence(buffer, index, frames_per_common);
		}
		
		return index;
	}
	
	/**
	 * 写起始序列
	 * @param buffer	要写的数据缓存
	 * @param index		在buffer中的index
	 * @return			写完后在buffer中的index
	 */
	private int writeStartSequence(short []buffer, int index, int frames_per_common) {
		// At least one unit must already be written; with preambleUnits at 0 the index is 0 and
		// buffer[-1] throws. A full unit at the level opposite the last sample, with no mid-unit
		// edge, is followed by one 0 bit.
		if (buffer[index - 1] == highValue) {
			// 写低电平
			index = writeLow(buffer, index, frames_per_common);
			
			// 写一个电平跳变
			index = writeTransition(0, buffer, index, frames_per_common);
		} else {
			// 写高电平
			index = writeHigh(buffer, index, frames_per_common);
			// 写一个电平跳变
			index = writeTransition(0, buffer, index, frames_per_common);
		}
		return index;
	}
	
	/**
	 * 写结束序列
	 * @param buffer	要写的数据缓存
	 * @param index		在buffer中的index
	 * @return			写完后在buffer中的index
	 */
	private int writeEndSequence(short []buffer, int index, int frames_per_common) {
		// Writes three full units that alternate, starting from the level opposite the last
		// sample, so after high it writes low, high, low.
		if (buffer[index - 1] == highValue) {
			// 写低电平--写高电平--写低电平
			index = writeLow(buffer, index, frames_per_common);
			index = writeHigh(buffer, index, frames_per_common);
			index = writeLow(buffer, index, frames_per_common);
			
		} else {
			// 写高电平--写低电平--写高电平
			index = writeHigh(buffer, index, frames_per_common);
			index = writeLow(buffer, index, frames_per_common);
			index = writeHigh(buffer, index, frames_per_common);
		}
		
		return index;
	}
	
	/**
	 * An unsupported mode or rate returns null before data is read; otherwise a null array throws
	 * NullPointerException. An empty array still gets one start sequence.
	 */
	public short []encode(byte[] data, int sampleRate, int mode) {
		Profiler.markEncodeStart();
		
		int frames_per_common_bit = getFrameCount(mode, sampleRate);
		if (frames_per_common_bit == -1) return null;
		
		int byteIndex = 0;
		int sequenceLength = 4;		// 每个起始序列后写入的字节数
		
		short []buffer = new short[computeSampleCount(data.length, frames_per_common_bit)];
		int index = 0;
		
		index = writePreamble(buffer, index, frames_per_common_bit);
		// 起始序列
		do {
			index = writeStartSequence(buffer, index, frames_per_common_bit);
			
			for (int j = 0; j < sequenceLength && byteIndex < data.length; j++, byteIndex++) {
				index = writeByte(data[byteIndex], buffer, index, frames_per_common_bit);
			}
		} while (byteIndex < data.length);
	
		// 结束序列
		index = writeEndSequence(buffer, index, frames_per_common_bit);
		
		index = writeTrailer(buffer, index, frames_per_common_bit);
		
		Profiler.markEncodeEnd();
		
		return buffer;
	}
	
	/**
	 * 生成全0码流 
	 */
	public short[] createZeroSignal(int mode, int sampleRate) {
		
		int frames_per_common_bit = getFrameCount(mode, sampleRate);
		if (frames_per_common_bit == -1) return null;
		
		// The buffer holds the preamble plus six units: two for the start sequence, one for the
		// bit and three for the end sequence. No trailer is written.
		short []buffer = new short[preambleUnits * frames_per_common_bit + frames_per_common_bit * 6];
		int i = 0; 
		
		i = writePreamble(buffer, i, frames_per_common_bit);
		i = writeStartSequence(buffer, i, frames_per_common_bit);
		// 写0
		i = writeTransition(0, buffer, i, frames_per_common_bit);
		i = writeEndSequence(buffer, i, frames_per_common_bit);
		
		return buffer;
	}
	/**
	 * 生成全1码流 
	 */
	public short[] createOneSignal(int mode, int sampleRate) {
		
		int frames_per_common_bit = getFrameCount(mode, sampleRate);
		if (frames_per_common_bit == -1) return null;
		
		// Uses the same six-unit layout as the zero signal, carrying one 1 bit.
		short []buffer = new short[preambleUnits * frames_per_common_bit + frames_per_common_bit * 6];
		int i = 0; 
		
		i = writePreamble(buffer, i, frames_per_common_bit);
		
		// 写起始序列
		i = writeStartSequence(buffer, i, frames_per_common_bit);
		// 写1
		i = writeTransition(1, buffer, i, frames_per_common_bit);
		i = writeEndSequence(buffer, i, frames_per_common_bit);
		
		return buffer;
	}

	/**
	 * Mode 3 gives 6 samples per unit at any rate, and mode 0 gives 24, 12 or 6 for 44100, 22050
	 * or 11025. Anything else gives -1, which the callers turn into null.
	 */
	private int getFrameCount(int mode, int sampleRate) {
		int result = -1;
		
		if (mode == 3) {
			result = FRAMES_PER_11025;
		} else if (mode == 0) {
			if (sampleRate == SAMPLE_RATE_44100) {
				result = FRAMES_PER_44100;
			} else if (sampleRate == SAMPLE_RATE_22050) {
				result = FRAMES_PER_22050;
			} else if (sampleRate == SAMPLE_RATE_11025) {
				result = FRAMES_PER_11025;
			}
		}
		
		return result;
	}
}
