package com.cylalix.audio.driver.core.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.Log2;

/**
 * Holds this chain's playback controller and AudioRecord, and the state the send and receive
 * threads share: lock (they take turns on it), the receive-ready flag, readLock (held while the
 * record is swapped) and lastSendTime, where the reply timeout starts.
 */
public class AudioControllerFactory {
	private static final String TAG = "AudioControllerFactory";
	public static Object lock = new Object();
	public static Object readLock = new Object();
	public static long lastSendTime = 0;
	private static boolean receiveReady = false;
	private static int sampleRate = AudioConfig.SAMPLE_RATE_44100;
	private static AudioTrackController controller = null;
	private static AudioRecord record = null;

	public static synchronized boolean isReceiveReady() {
		return receiveReady;
	}

	public static synchronized void setReceiveReady(boolean ready) {
		receiveReady = ready;
	}

	public static AudioController getAudioController() {
		return controller;
	}

	public static AudioRecord getAudioRecord() {
		return record;
	}

	/**
	 * Makes a new controller and record at the given rate. Returns 1 once recording runs, -5 if it
	 * does not start within 2 s, -6 if the devices can't be made.
	 */
	public static synchronized int initAudio(int rate) {
		releaseAudio();
		sampleRate = rate;
		controller = new AudioTrackController(rate);
		return startAudio();
	}

	/**
	 * Opens the released devices again, at the rate of the last initAudio.
	 */
	public static synchronized int startAudio() {
		synchronized (readLock) {
			try {
				if (controller == null || !controller.prepare()) {
					return AudioConfig.ERR_WRITE;
				}
				if (record == null) {
					int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// The record buffer is at least setInitBufferArgs KB.
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(size, AudioConfig.maxResend * 1024));
				}
				record.startRecording();
				for (int i = 0; i < 200 && record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING; i++) {
					Thread.sleep(10);
				}
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					Log2.warn(TAG, "wait for recording too long!");
					return AudioConfig.ERR_INIT;
				}
				return AudioConfig.RESULT_OK;
			} catch (Exception e) {
				e.printStackTrace();
				return AudioConfig.ERR_WRITE;
			}
		}
	}

	public static synchronized void releaseAudio() {
		synchronized (readLock) {
			if (controller != null) {
				controller.release();
			}
			if (record != null) {
				if (record.getState() == AudioRecord.STATE_INITIALIZED) {
					record.stop();
				}
				record.release();
				record = null;
			}
		}
	}

	/**
	 * The terminal asked for patience: the reply timeout starts again.
	 */
	public static void onWaitFrame() {
		lastSendTime = SystemClock.elapsedRealtime();
	}
}
