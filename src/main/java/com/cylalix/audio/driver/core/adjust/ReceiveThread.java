/*
 * Captures audio in a loop and takes turns with the sending thread through AudioDevice.trackLock.
 * Each pass holds trackLock: it waits while the device is disabled, reads up to BUF_SIZE samples,
 * and passes a copy to the session while session.decodeState is 0. It then inspects the session.
 * decodeState 2, recvState 4, decodeState 1 (which also sets recvState 1) and recvState 3 (which
 * also disables the device) each make it notify trackLock and wait, handing the lock to the
 * writer. The loop exits once requestStop has been called and the current pass returns.
 */
package com.cylalix.audio.driver.core.adjust;

import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.capture.AudioSource;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.Profiler;

/**
 * 接收线程类
 */
public class ReceiveThread extends Thread {

	private static final String threadName = "ReceiveThread";
	private int lastResult = -1;
	private AudioSource reader = new AudioSource();
	private DecodeManager session = null;
	private boolean paused = false;
	public static int BUF_SIZE = 4096;
	public static final int MODE_READY = 1;
	public static final int MODE_NONE = -1;
	public static final int MODE_DONE = 0;
	private int state = MODE_DONE;
	short[] buffer = new short[BUF_SIZE];
	/**
	 * volatile so that a requestStop call from another thread is seen by the run loop.
	 */
	private volatile boolean stopRequested = false;

	public AudioSource getReader() {
		return reader;
	}

	public synchronized int getRunState() {
		return state;
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public ReceiveThread(DecodeManager session) {
		this.session = session;
	}

	public int getLastResult() {
		return lastResult;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void run() {
		while (!stopRequested) {
			synchronized (AudioDevice.trackLock) {
				if (!AudioDevice.getEnabled()) {
					try {
						setState(MODE_NONE);
						// wait() releases trackLock until another thread notifies it; getRunState
						// reads MODE_NONE in the meantime.
						AudioDevice.trackLock.wait();
						setState(MODE_READY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Profiler.enterRecvLoop();
				// The empty block only waits until no other thread holds recordLock, then
				// continues at once.
				synchronized (AudioDevice.recordLock) {
				}
				int readSize = reader.read(buffer, 0, BUF_SIZE);
				deliverSamples(readSize);
				waitSessionLock();
				// Resend and retransmit restart the loop after the pause, while success and
				// timeout are both checked in the same pass.
				if (handleResendFrame()) {
					continue;
				}
				if (handleRetransmit()) {
					continue;
				}
				handleDecodeSuccess();
				handleTimeout();
			}
		}
	}

	/**
	 * Blocks only while another thread holds session.processLock, so the state checks that follow
	 * run after it is released.
	 */
	private void waitSessionLock() {
		synchronized (session.processLock) {
		}
	}

	private boolean handleResendFrame() {
		if (session.decodeState == 2) {
			Logger.info(threadName, "处理重发帧,暂停接收线程");
			pauseAndNotify();
			return true;
		}
		return false;
	}

	private boolean handleRetransmit() {
		if (session.getRecvState() == 4) {
			Logger.info(threadName, "处理重发,暂停接收线程");
			pauseAndNotify();
			return true;
		}
		return false;
	}

	/**
	 * Copies just the readSize samples into a new array because buffer is reused by every read.
	 * Non-positive sizes, or any decodeState other than 0, drop the data.
	 */
	private void deliverSamples(int readSize) {
		if (session.decodeState == 0 && readSize > 0) {
			session.receivedCount += readSize;
			short[] sample = new short[readSize];
			System.arraycopy(buffer, 0, sample, 0, readSize);
			if (Constants.DEFAULT_STATE != Constants.STATE_IDLE) {
				try {
					FileUtilsBridge.appendData(sample.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Profiler.exitRecvLoop();
			synchronized (session.shortQueue) {
				session.addSamples(sample);
			}
		}
	}

	/**
	 * The device is disabled here, so after this thread is woken the next pass waits at the top of
	 * run() unless the device was enabled again.
	 */
	private void handleTimeout() {
		if (session.getRecvState() == 3) {
			Logger.debug(threadName, "do Timeout!");
			AudioDevice.setEnabled(false);
			Logger.info(threadName, "通讯超时");
			Profiler.markFrameDone();
			Profiler.resetFrameState();
			pauseAndNotify();
		}
	}

	private void handleDecodeSuccess() {
		if (session.decodeState == 1) {
			Logger.debug(threadName, "decode success");
			session.setRecvState(1);
			Profiler.markFrameDone();
			Profiler.resetFrameState();
			pauseAndNotify();
		}
	}

	/**
	 * Must be called with trackLock held, as run() does. notify wakes a thread waiting on the
	 * lock, and wait releases it and parks this thread until it is notified.
	 */
	private void pauseAndNotify() {
		AudioDevice.trackLock.notify();
		try {
			setState(MODE_NONE);
			AudioDevice.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
