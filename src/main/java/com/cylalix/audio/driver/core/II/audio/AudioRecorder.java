package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 声音录制
 * 
 * 
 */
class AudioRecorder implements Recorder {

	private AudioParams params;
	
	/**
	 * Construction already starts recording, so creating one takes hold of the microphone input.
	 */
	public AudioRecorder(AudioParams params) {
		this.params = params;
		start();
	}

	
	private AudioRecord mAudioRecord = null;
	
	/**
	 * Does nothing if a record already exists. Otherwise it polls without sleeping for up to 2000
	 * ms until recording and returns false on timeout. A failure to create or start the record
	 * returns false.
	 */
	@Override
	public synchronized boolean start() {
		if (mAudioRecord == null) {
			mAudioRecord = AudioUtils.createRecord(params);
			try {
				startRecording();
				long startTime = SystemClock.elapsedRealtime();
				for (;;) {
					if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						System.out.println("录音资源准备完成");
						return true;
					}
					/* check for timeout */
					if (SystemClock.elapsedRealtime() - startTime > 2000) {
						System.out.println("recording resource is occupied.");
						return  false;
					}
				}
			}catch(Exception e ){
				e.printStackTrace();
				if (mAudioRecord != null) {
					mAudioRecord.release();
					mAudioRecord = null;
				}
				return false ;
			}
		}
		
		return true;
	}

	@Override
	public synchronized boolean stop() {
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
		return true;
	}

	public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		if (mAudioRecord != null) {
			return mAudioRecord.read(audioData, offsetInShorts, sizeInShorts);
		} else {
			return -2;
		}
	}

	public int getState() {
		if (mAudioRecord != null) {
			return mAudioRecord.getRecordingState();
		} else {
			// -3 when no record exists, otherwise an AudioRecord RECORDSTATE value.
			return -3;
		}
	}
	
	/**
	 * Throws unchecked if the record is missing or uninitialised, and AudioRecord's own exceptions
	 * pass through the same way.
	 */
	@Override
	public synchronized void startRecording() {
		try {
			if (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
				mAudioRecord.startRecording();
			} else {
				throw new Exception("startRecording failed!");
			}
		} catch (Throwable t) {
			throw AudioRecorder.<RuntimeException>sneakyThrow(t);
		}
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
