package com.cylalix.audio.driver.core.device;

/**
 * Extends the reader operations with start, stop, reset and a count of buffered frames.
 */
public interface AudioController {
	/** Read data */
    int read(short[] out, int offset, int length);
    /** Reading state */
    int getState();
    /** Started or not */
    boolean isStarted();
	/** Audio device state */
	boolean isReady();
	/** 接收缓存中帧数 */
	int getBufferedCount();
	/** Start recording */
	void start();
	/** Stop recording */
	void stop();
	void reset();
}
