/*
 * Builds 16-bit sample arrays that carry bytes as level changes between two static amplitudes.
 * Each bit fills samplesPerBit samples as two half periods of opposite level; a 0 bit also flips
 * the level at its start and a 1 bit keeps it, so the writers read the previous sample to choose
 * their order. encodeFrame writes preamble, start sequences, bytes, end sequence and trailer in
 * the order countSamples sized for. encodeEmpty and encodeInverted write a short frame around a
 * single 0 or 1 bit.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.TimeProfiler;

public class WaveEncoder {
    public static int startGap = 100;
    public static int endGap = 100;
    public static int preambleBits = 64;
    public static int trailerLength = 300;
    
    public static int offset = 0;
    public static int phase = 0;
    
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    
    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;
    
    private static final int SAMPLES_A = 6;
    private static final int SAMPLES_B = 24;
    private static final int SAMPLES_C = 12;
   
    
    /**
     * Shared by every encoder. writeBitLevel compares the previous sample only with high, so
     * silence counts as low.
     */
    private static short high = 16383;
    private static short low = -16384;

    
    public static short getHigh() {
        return high;
    }

    public static void setHigh(short high) {
        WaveEncoder.high = high;
    }

    public static short getLow() {
        return low;
    }

    public static void setLow(short low) {
        WaveEncoder.low = low;
    }

    // Preamble, then a start sequence per group of up to 4 bytes, then end sequence and trailer
    private int countSamples(int dataLength, int samplesPerBit) {
        int totalSamples = 0;
        int startSamples = preambleBits * samplesPerBit;
        int endSamples = trailerLength * samplesPerBit;
        int gapSamples = samplesPerBit * 2;
        int byteSamples = samplesPerBit * 8;
        int finalGapSamples = samplesPerBit * 3;
        int i = 0;

        // Example, 5 bytes at 6 samples per bit: 384 preamble, 12+192 and 12+48 for two groups, 18
        // end and 1800 trailer make 2466. Empty data still gets one start sequence from the
        // do-while.
        totalSamples += startSamples;
        do {
            totalSamples += gapSamples;

            int j = 0;
            while (j < 4 && i < dataLength) {
                totalSamples += byteSamples;
                ++i;
                ++j;
            }
        } while (i < dataLength);

        totalSamples += finalGapSamples;
        totalSamples += endSamples;
        return totalSamples;
    }

    /**
     * A count of 5 gives 2 low then 3 high samples.
     */
    private int writeLowHigh(short[] output, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            if (i < count / 2) {
                output[pos + i] = low;
            } else {
                output[pos + i] = high;
            }
        }
        return pos + count;
    }

    /**
     * Both halves are 0, so the whole span is silent.
     */
    private int writeSilence(short[] output, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            if (i < count / 2) {
                output[pos + i] = 0;
            } else {
                output[pos + i] = 0;
            }
        }
        return pos + count;
    }

    private int writeHighLow(short[] output, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            if (i < count / 2) {
                output[pos + i] = high;
            } else {
                output[pos + i] = low;
            }
        }
        return pos + count;
    }

    private int writeHigh(short[] output, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            output[pos + i] = high;
        }
        return pos + count;
    }

    private int writeLow(short[] output, int pos, int count) {
        for (int i = 0; i < count; ++i) {
            output[pos + i] = low;
        }
        return pos + count;
    }

    // The half-wave order of a bit depends on the bit value and the level of the previous sample
    private int writeBitLevel(int bit, short[] output, int pos, int samplesPerBit) {
        // With no previous sample, the first bit always starts low.
        if (pos == 0) {
            return writeLowHigh(output, pos, samplesPerBit);
        }

        if (bit == 0) {
            if (output[pos - 1] == high) {
                return writeLowHigh(output, pos, samplesPerBit);
            }
            return writeHighLow(output, pos, samplesPerBit);
        } else {
            if (output[pos - 1] == high) {
                return writeHighLow(output, pos, samplesPerBit);
            }
            return writeLowHigh(output, pos, samplesPerBit);
        }
    }

    // Least significant bit first
    private int writeByte(byte value, short[] output, int pos, int samplesPerBit) {
        // Example: 0x05 goes out as 1,0,1,0,0,0,0,0. The arithmetic shift still leaves original
        // bit i in bit 0 after i shifts, so negative bytes work too.
        int currentPos = pos;

        for (int i = 0; i < 8; ++i) {
            if ((value & 1) == 1) {
                currentPos = writeBitLevel(1, output, currentPos, samplesPerBit);
            } else {
                currentPos = writeBitLevel(0, output, currentPos, samplesPerBit);
            }
            value = (byte) (value >> 1);
        }

        return currentPos;
    }

    private int writePreamble(short[] output, int pos, int samplesPerBit) {
        int currentPos = pos;
        // Zero bits flip at every half period, so the preamble is a steady square wave with runs
        // of samplesPerBit/2.
        for (int i = 0; i < preambleBits; ++i) {
            currentPos = writeBitLevel(0, output, currentPos, samplesPerBit);
        }
        return currentPos;
    }

    private int writeTrailer(short[] output, int pos, int samplesPerBit) {
    	int currentPos = pos;
        // With trailerLength 300 this writes 210 zero bits, then 90 silent periods. Periods lost
        // to integer division stay 0 because new Java arrays are zero-filled.
        for (int i = 0; i < (trailerLength * 7 / 10); ++i) {
        	currentPos = writeBitLevel(0, output, currentPos, samplesPerBit);
        }
        for (int i = 0; i < (trailerLength * 3 / 10); ++i) {
        	currentPos = writeSilence(output, currentPos, samplesPerBit);
        }
        return currentPos;
    }

    /**
     * Reads output[pos - 1], so pos must be at least 1, and each caller writes the preamble first.
     * The held period plus a 0 bit fill the two periods countSamples reserves per group.
     */
    private int writeStartSequence(short[] output, int pos, int samplesPerBit) {
        if (output[pos - 1] == high) {
            pos = writeLow(output, pos, samplesPerBit);
        } else {
            pos = writeHigh(output, pos, samplesPerBit);
        }
        pos = writeBitLevel(0, output, pos, samplesPerBit);
        return pos;
    }

    /**
     * Three full periods of alternating level, starting opposite the previous sample, fill the
     * finalGapSamples that countSamples adds.
     */
    private int writeEndSequence(short[] output, int pos, int samplesPerBit) {
        if (output[pos - 1] == high) {
            pos = writeLow(output, pos, samplesPerBit);
            pos = writeHigh(output, pos, samplesPerBit);
            pos = writeLow(output, pos, samplesPerBit);
            return pos;
        } else {
            pos = writeHigh(output, pos, samplesPerBit);
            pos = writeLow(output, pos, samplesPerBit);
            pos = writeHigh(output, pos, samplesPerBit);
            return pos;
        }
    }

    /**
     * mode and sampleRate only pick samplesPerBit; an unsupported pair returns null before
     * allocating.
     */
    public short[] encodeFrame(byte[] data, int sampleRate, int mode) {
        TimeProfiler.markEncodeStart();
        int currentPos = 0;
        int dataIndex = 0;
        int samplesPerBit = computeSampleCount(mode, sampleRate);
        
        if (samplesPerBit == -1) {
            return null;
        }

        short[] output = new short[countSamples(data.length, samplesPerBit)];
        currentPos = writePreamble(output, currentPos, samplesPerBit);

        // Up to 4 bytes follow each start sequence, matching the groups countSamples counted.
        do {
            currentPos = writeStartSequence(output, currentPos, samplesPerBit);
            
            for (int i = 0; i < 4 && dataIndex < data.length; ++i) {
                currentPos = writeByte(data[dataIndex++], output, currentPos, samplesPerBit);
            }
        } while (dataIndex < data.length);

        currentPos = writeEndSequence(output, currentPos, samplesPerBit);
        currentPos = writeTrailer(output, currentPos, samplesPerBit);
        TimeProfiler.markEncodeEnd();
        return output;
    }

    /**
     * The six extra periods are two for the start sequence, one for the 0 bit and three for the
     * end sequence, so the array is filled exactly.
     */
    public short[] encodeEmpty(int mode, int sampleRate) {
        short[] output = null;
        int currentPos = 0;
        int samplesPerBit = computeSampleCount(mode, sampleRate);
        
        if (samplesPerBit == -1) {
            return null;
        }

        output = new short[preambleBits * samplesPerBit + SAMPLES_A * samplesPerBit];
        currentPos = writePreamble(output, currentPos, samplesPerBit);
        currentPos = writeStartSequence(output, currentPos, samplesPerBit);
        currentPos = writeBitLevel(0, output, currentPos, samplesPerBit);
        currentPos = writeEndSequence(output, currentPos, samplesPerBit);
        return output;
    }

    /**
     * Same layout as encodeEmpty, but the 1 bit keeps the level at its start.
     */
    public short[] encodeInverted(int mode, int sampleRate) {
        short[] output = null;
        int currentPos = 0;
        int samplesPerBit = computeSampleCount(mode, sampleRate);
        
        if (samplesPerBit == -1) {
            return null;
        }

        output = new short[preambleBits * samplesPerBit + SAMPLES_A * samplesPerBit];
        currentPos = writePreamble(output, currentPos, samplesPerBit);
        currentPos = writeStartSequence(output, currentPos, samplesPerBit);
        currentPos = writeBitLevel(1, output, currentPos, samplesPerBit);
        currentPos = writeEndSequence(output, currentPos, samplesPerBit);
        return output;
    }

    /**
     * MODE_3 gives 6 at any rate, and MODE_0 gives 24, 12 or 6 for 44100, 22050 or 11025. Every
     * other mode or rate gives -1, which the encoders turn into null.
     */
    private int computeSampleCount(int mode, int sampleRate) {
        int samplesPerBit = -1;

        if (mode == MODE_3) {
            samplesPerBit = SAMPLES_A;
        } else {
            if (mode == MODE_0) {
                if (sampleRate == RATE_44100) {
                    samplesPerBit = SAMPLES_B;
                } else if (sampleRate == RATE_22050) {
                    samplesPerBit = SAMPLES_C;
                } else if (sampleRate == RATE_11025) {
                    samplesPerBit = SAMPLES_A;
                }
            }
        }

        return samplesPerBit;
    }
}
