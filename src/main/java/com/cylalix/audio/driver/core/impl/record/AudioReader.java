package com.cylalix.audio.driver.core.impl.record;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.device.AudioControllerFactory;

/**
 * Reads the microphone for the receive thread. Each call takes the AudioRecord that
 * AudioControllerFactory holds at that moment, so it follows sample-rate changes and audio
 * restarts, and starts it when it is stopped.
 */
public class AudioReader implements com.cylalix.audio.driver.core.device.AudioReader {

	/**
	 * Returns the number of samples read, 0 while no record is open, or the record's error code.
	 */
	@Override
	public int read(short[] out, int offset, int count) {
		synchronized (AudioControllerFactory.readLock) {
			AudioRecord record = AudioControllerFactory.getAudioRecord();
			if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
				return 0;
			}
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				record.startRecording();
			}
			return record.read(out, offset, count);
		}
	}

	@Override
	public int getState() {
		AudioRecord record = AudioControllerFactory.getAudioRecord();
		return record == null ? -1 : record.getRecordingState();
	}

	@Override
	public boolean isStarted() {
		return getState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	@Override
	public boolean isReady() {
		AudioRecord record = AudioControllerFactory.getAudioRecord();
		return record != null && record.getState() == AudioRecord.STATE_INITIALIZED;
	}

	/**
	 * The record belongs to AudioControllerFactory, which releases it.
	 */
	@Override
	public void release() {
	}
}
