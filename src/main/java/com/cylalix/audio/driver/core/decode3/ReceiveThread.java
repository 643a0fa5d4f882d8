package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.Log2;
import com.cylalix.audio.driver.core.common.TimeProfiler;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.reflect3.FileUtilsBridge;
import com.cylalix.audio.driver.core.source.AudioSource;

/**
 * Reads samples from AudioSource while holding AudioUtils.trackLock and takes turns with
 * SendThread: each side notifies the other and then waits on that lock.
 */
public class ReceiveThread extends Thread {

	private static final String TAG = "ReceiveThread";

	private AudioSource recorder = new AudioSource();
	private DecodeManager context;
	private short[] buffer = new short[44];
	/**
	 * -1 while waiting for SendThread, 1 while reading.
	 */
	private int result = -1;

	public ReceiveThread(DecodeManager context) {
		this.context = context;
	}

	public AudioSource getRecorder() {
		return recorder;
	}

	public synchronized int getResult() {
		return result;
	}

	private synchronized void setResult(int result) {
		this.result = result;
	}

	@Override
	public void run() {
		while (true) {
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isRecording()) {
					try {
						setResult(-1);
						AudioUtils.trackLock.wait();
						setResult(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				TimeProfiler.markReceiveStart();
				// Passes only once no other thread holds AudioUtils.recordLock.
				synchronized (AudioUtils.recordLock) {
				}
				int count = recorder.read(buffer, 0, buffer.length);
				TimeProfiler.sequence++;
				if (TimeProfiler.sequence % 2000 == 0) {
					Log2.info(TAG, "read buffer:" + count);
				}
				storeSamples(count);
				if (context.state == DecodeManager.STATE_SENDING
						|| context.getStatus() == DecodeManager.STATE_RESEND) {
					Log2.error(TAG, "resend, receiver waits");
					waitForSend();
					continue;
				}
				if (context.state == DecodeManager.STATE_READY) {
					Log2.info(TAG, "decode success");
					context.setStatus(DecodeManager.STATE_READY);
					TimeProfiler.markDecodeEnd();
					TimeProfiler.endUnit();
					waitForSend();
				}
				if (context.getStatus() == DecodeManager.STATE_FAILED) {
					AudioUtils.setRecording(false);
					Log2.error(TAG, "timeout");
					TimeProfiler.markDecodeEnd();
					TimeProfiler.endUnit();
					waitForSend();
				}
			}
		}
	}

	/**
	 * Only while an exchange is idle; a read can return fewer samples than asked.
	 */
	private void storeSamples(int count) {
		if (context.state == DecodeManager.STATE_IDLE && count > 0) {
			context.errorCount += count;
			short[] samples = new short[count];
			System.arraycopy(buffer, 0, samples, 0, count);
			if (AudioConfig.currentState != AudioConfig.STATE_IDLE) {
				FileUtilsBridge.appendData(samples.clone());
			}
			TimeProfiler.markReceiveEnd();
			synchronized (context.sampleQueue) {
				context.sampleQueue.add(samples);
				context.sampleQueue.notify();
			}
		}
	}

	/**
	 * Must hold trackLock. It wakes the waiting SendThread, then releases the lock in wait()
	 * until notified again.
	 */
	private void waitForSend() {
		AudioUtils.trackLock.notify();
		try {
			setResult(-1);
			AudioUtils.trackLock.wait();
			setResult(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
