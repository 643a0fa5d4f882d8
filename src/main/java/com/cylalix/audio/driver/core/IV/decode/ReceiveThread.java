/*
 * Reads audio in 44-sample chunks and feeds them to the decoder, taking turns with the sending
 * thread through AudioUtils.trackLock. Each pass holds trackLock, parks on it while AudioUtils is
 * not started, reads one chunk, and when the DecodeManager state is 0 queues a copy on its
 * bufferQueue. It then checks the context for resend, retry, success and timeout, and on any of
 * these notifies trackLock and waits there until woken. The mode field is MODE_FAILED while parked
 * and MODE_SUCCESS after waking at the loop head, and requestStop ends the loop at the next pass.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.input.AudioSource;
import com.cylalix.audio.driver.core.IV.plugin.FileUtilsBridge;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;
import com.cylalix.audio.driver.core.IV.util.TimingStats;

public class ReceiveThread extends Thread {
	private final static String TAG = "ReceiveThread";

	private int lastStatus = -1;
	private AudioSource reader = new AudioSource();
	private DecodeManager decodeContext = null;
	private boolean paused = false;
	private int BUFFER_SIZE = 44;
	public static final int MODE_SUCCESS = 1;
	public static final int MODE_FAILED = -1;
	public static final int MODE_IDLE = 0;

	private int mode = MODE_IDLE;

	public AudioSource getReader() {
		return reader;
	}

	public synchronized int getMode() {
		return mode;
	}

	public synchronized void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Sized once from BUFFER_SIZE when the object is built; initializers run in order, so it holds
	 * 44 samples.
	 */
	short[] buffer = new short[BUFFER_SIZE];
	/**
	 * Volatile so a requestStop from another thread is seen, but only at the top of a pass; a
	 * thread parked in wait stays there until notified.
	 */
	private volatile boolean stopped = false;

	public void requestStop() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public ReceiveThread(DecodeManager context) {
		this.decodeContext = context;
	}

	public int getStatus() {
		return lastStatus;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void run() {
		// 主程序
		while (!stopped) {

			synchronized (AudioUtils.trackLock) {

				// An interrupt while parked is only printed, and the pass goes on to read samples.
				if (!AudioUtils.isStarted()) {
					try {
						setMode(MODE_FAILED);
						AudioUtils.trackLock.wait();
						setMode(MODE_SUCCESS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				/*
				 * 测接收耗时用
				 */
				TimingStats.markReceiveStart();
				
				// Entering and leaving recordLock at once makes this pass block while another
				// thread holds it.
				synchronized (AudioUtils.recordLock) {

				}

				/** 从录音器里读数据 **/
				int result = reader.readSamples(buffer, 0, buffer.length);
				// 作为log控制
				if (result > 0) {
					TimingStats.sampleCount++;
					if (TimingStats.sampleCount % 2000 == 0) {
						Log2.info(TAG, "read buffer:" + result);
					}
				} else {
					TimingStats.sampleCount++;
					if (TimingStats.sampleCount % 2000 == 0) {
						Log2.info(TAG, "read buffer:" + result);
					}
				}
				// 保存采样数据
				storeSamples(result);

				// Once woken from a resend or retry wait, continue skips the success and timeout
				// checks for this pass.
				if (handleResend())
					continue;
				if (handleRetry())
					continue;
				handleDecodeSuccess();
				handleTimeout();
			}
		}

	}



	private boolean handleResend() {
		if (decodeContext.state == 2) {
			Log2.error(TAG, "处理重发帧,暂停接收线程");
			
			// 进入等待状态
			waitForSignal();
			
			return true;
		}
		return false;

	}

	private boolean handleRetry() {
		if (decodeContext.getEvent() == 4) {
			Log2.error(TAG, "处理重发,暂停接收线程");
			
			waitForSignal();

			return true;
		}
		return false;

	}

	private void storeSamples(int result) {
		// Zero or negative read results are dropped. The copy is needed because buffer is
		// overwritten by the next read.
		if (decodeContext.state == 0 && result > 0) {
			decodeContext.sendCount += result;
			short samples[] = new short[result];
			System.arraycopy(buffer, 0, samples, 0, result);
			// A failed file append is printed and does not stop the chunk from being queued.
			if (Config.defaultState != Config.STATE_IDLE) {
				try {
					FileUtilsBridge.appendData(samples.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			TimingStats.markReceiveEnd();
			
			synchronized (decodeContext.bufferQueue) {
				decodeContext.bufferQueue.add(samples);
				decodeContext.bufferQueue.notify();
			}
		}

	}

	private void handleTimeout() {
		// Event 3 clears the started flag, so after waking the next pass parks again at the loop
		// head unless started was set back meanwhile.
		if (decodeContext.getEvent() == 3) {
			Log2.info("ReceiveThread", "do Timeout!");
			/* 打断接收线程 */
			AudioUtils.setStarted(false);

			Log2.error(TAG, "通讯超时");

			/** 超时，记录发送数据的时耗 **/
			TimingStats.markDecodeEnd();
			TimingStats.markSingleEnd();

			waitForSignal();

		}

	}

	/**
	 * Callers must hold trackLock, as run does around every handler; wait releases it until
	 * another thread notifies. Mode is not set back after waking here.
	 */
	private void waitForSignal() {
		AudioUtils.trackLock.notify();
		try {
			// 直到decode来notify它 停止接收线程挂起
			setMode(MODE_FAILED);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void handleDecodeSuccess() {

		if (decodeContext.state == 1) {
			Log2.info("ReceiveThread", "decode success");
			decodeContext.setEvent(1);

			TimingStats.markDecodeEnd();
			TimingStats.markSingleEnd();
			
			waitForSignal();
		}

	}

}
