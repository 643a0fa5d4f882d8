package com.cylalix.audio.driver.core.thread;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.input.AudioSource;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.Profiler;

public class ReceiveThread extends Thread {
	private static final String TAG = "ReceiveThread";

	private AudioSource reader = new AudioSource();

	private SampleSink owner = null;
	private int BUFFER_LEN = 44;

	public static final int STATE_ACTIVE = 1;
	public static final int STATE_NONE = -1;
	public static final int STATE_IDLE = 0;

	private int mode = STATE_IDLE;

	public AudioSource getReader() {
		return reader;
	}

	public synchronized int getMode() {
		return mode;
	}

	public synchronized void setMode(int mode) {
		this.mode = mode;
	}

	public ReceiveThread(SampleSink owner) {
		this.owner = owner;
	}

	short[] readBuffer = new short[BUFFER_LEN];

	@Override
	public void run() {
		while (true) {
			// Each iteration holds trackLock. SendThread holds it while playing, then notifies and
			// waits, so playing and recording alternate.
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isEnabled()) {
					try {
						setMode(ReceiveThread.STATE_NONE);
						AudioUtils.trackLock.wait();
						setMode(ReceiveThread.STATE_ACTIVE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Profiler.markReceiveStart();

				//等待录音锁释放
				synchronized (AudioUtils.recordLock) {
				}

				int n = reader.read(readBuffer, 0, BUFFER_LEN);

				if (n > 0) {
					Profiler.frameCount++;
					// Logs once every 2000 reads, whatever the result.
					if(Profiler.frameCount % 2000 == 0) {
						Logger.debug(TAG, "read buffer:" + n);
					}
				} else {
					Profiler.frameCount++;
					if(Profiler.frameCount % 2000 == 0) {
						Logger.debug(TAG, "read buffer:" + n);
					}
				}

				deliverSamples(n);
				if (shouldResend()) continue;
				if (handleRetryRequest()) continue;

				handleDecodeSuccess();
				handleTimeout();

			}
		}
	}

	private boolean shouldResend() {
		if (owner.txState == 2) {
			Logger.error(TAG, "处理重发帧,暂停接收线程");
			waitForResume();
			return true;
		}
		return false;
	}

	private boolean handleRetryRequest() {
		if (owner.getRxState() == 4) {
			Logger.error(TAG, "处理重发,暂停接收线程");
			waitForResume();
			return true;
		}
		return false;
	}

	private void deliverSamples(int n) {
		// Samples are queued only while txState is 0. They are still read and discarded in other
		// states.
		if (owner.txState == 0 && n > 0) {



			// readBuffer is reused by every read, so each queued chunk needs its own array.
			short[] newBuffer = new short[n];

			System.arraycopy(readBuffer, 0, newBuffer, 0, n);

			if (Constants.currentState != Constants.STATE_IDLE) {
				try {
					// appendData gets its own copy, so in-place changes to the queued array do not
					// reach it.
					FileUtilsReflector.appendDate(newBuffer.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Profiler.markReceiveEnd();
			synchronized (owner.sampleQueue) {
				owner.sampleQueue.add(newBuffer);
				owner.sampleQueue.notify();
			}
		}
	}

	private void handleTimeout() {
		if (owner.getRxState() == 3) {
			Logger.debug(TAG, "do Timeout!");
			// With the device marked closed, the next loop parks at the top until SendThread opens
			// it.
			AudioUtils.setEnabled(false);
			Logger.error(TAG, "通讯超时");
			Profiler.markDecodeEnd();
			Profiler.endSingle();
			waitForResume();
		}
	}

	private void handleDecodeSuccess() {
		if (owner.txState == 1) {
			Logger.debug(TAG, "decode success");
			owner.setRxState(1);
			Profiler.markDecodeEnd();
			Profiler.endSingle();
			waitForResume();
		}
	}

	/**
	 * Must be called while holding trackLock. Waiting releases it to SendThread, and the mode
	 * stays STATE_NONE after waking.
	 */
	private void waitForResume() {
		AudioUtils.trackLock.notify();
		try {
			setMode(ReceiveThread.STATE_NONE);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


}
