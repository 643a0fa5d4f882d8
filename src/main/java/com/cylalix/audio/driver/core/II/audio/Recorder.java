/*
 * Capture contract that AudioRecorder fulfils over an AudioRecord, with start creating it and stop
 * releasing it.
 */
package com.cylalix.audio.driver.core.II.audio;

public interface Recorder {

	public abstract boolean start();

	public abstract boolean stop();

	public abstract int read(short[] audioData, int offsetInShorts, int sizeInShorts);

	public abstract int getState();

	public abstract void startRecording();
}
