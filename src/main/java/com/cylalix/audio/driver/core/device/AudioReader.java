package com.cylalix.audio.driver.core.device;

/**
 * Read side of an audio input. Buffers are short arrays, so offsets and counts are in samples.
 */
public interface AudioReader {
	/** Read data */
    int read(short[] out, int offset, int count);
    /** Reading state */
    int getState();
    /** Started or not */
    boolean isStarted();
	/** Audio device state */
	boolean isReady();
	void release();
}
