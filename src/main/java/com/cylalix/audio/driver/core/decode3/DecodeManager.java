/*
 * Runs one request and reply exchange over the audio link and owns the threads behind it.
 * transceive frames the command (a sendId header when AudioConfig.useHeadset is set, then a CRC),
 * encodes it to PCM with WaveEncoder, hands the samples to SendThread and then polls the status
 * and state fields until a reply, an error or a timeout ends the call. onReceive and retryOrFail
 * update those fields. start must run first so that the sender, the receiver and the decode thread
 * built by DecoderFactory exist; changeBaudrate swaps that decode thread, which reads sampleQueue.
 */
package com.cylalix.audio.driver.core.decode3;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.common.Log2;
import com.cylalix.audio.driver.core.reflect3.FileUtilsBridge;

import java.util.LinkedList;

public class DecodeManager {

	public int errorCount = 0;

	private static final int MAX_RETRIES = 5;
	/**
	 * Reset to MAX_RETRIES by each transceive and spent both by its timeout branch and by
	 * retryOrFail, so the two paths share one budget of five resends.
	 */
	public int retryLeft = 0;

	public static final int STATE_IDLE = 0;
	public static final int STATE_READY = 1;

	public static final int STATE_SENDING = 2;
	public int state = 0;

	public static final int STATE_ERROR = -3;
	public static final int STATE_TIMEOUT = -1;
	public static final int STATE_FAILED = 3;

	public static final int STATE_RESEND = 4;
	/**
	 * transceive returns once this reads STATE_ERROR, STATE_READY or STATE_TIMEOUT; STATE_FAILED
	 * and STATE_RESEND are only intermediate steps inside its loop.
	 */
	public int status = 0;

	private static final String TAG = "DecodeManager";

	/**
	 * Static, so every manager shares one counter; each return from transceive bumps it, and as a
	 * byte it wraps from 127 to -128.
	 */
	private static byte sendId = 0;

	private int sampleRate;

	public int count = 0;
	/**
	 * Holds the last accepted reply; onReceive copies outOff bytes into it, so a reply longer than
	 * 2048 bytes throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] buffer = new byte[2048];
	private int remaining;

	public boolean ready = true;
	public Object lock = new Object();

	public LinkedList sampleQueue = new LinkedList();

	private FrameDecodeThread decoder = null;


	private SendThread sender = new SendThread(this);

	private ReceiveThread receiver = new ReceiveThread(this);

	private WaveEncoder encoder = new WaveEncoder();

	/**
	 * Passed as the baud mode to encodeTone and encodeData; it is never reassigned here, so those
	 * calls use MODE_ZERO timing.
	 */
	private int pad = 0;

	private short[] samples = null;
	private byte[] command = null;

	public void setState(int value) {
		state = value;
	}

	public DecodeManager(int sampleRate) {

		Log2.debug(TAG, "create DM!" + this);

		this.sampleRate = sampleRate;
	}


	public int getState() {
		return state;
	}

	public synchronized int getStatus() {

		return status;
	}

	public void setStatus(int status) {

		this.status = status;
	}


	/**
	 * Returns AudioUtils.prepare's result, or -4 if interrupted while waiting. The sender is
	 * paused right after it starts, so nothing plays until send is called. Each wait(10) releases
	 * this monitor for up to 10 ms when a thread has not yet reached the expected state, so the
	 * threads get at most about 30 ms to settle.
	 */
	public int start(int mode, int sampleRate) {

		int ret = -4;

		ret = AudioUtils.prepare(sampleRate);

		//启动待发帧队列处理线程
		sender.start();
		sender.pause();


		//启动接收帧队列处理线程
		receiver.start();

		//创建解码主线程
		decoder = DecoderFactory.createDecoder(sampleRate, mode,
				sampleQueue, this);
		if (decoder != null) {
			decoder.start();
		} else {
			Log2.info(TAG, "不支持当前波特率和采样率组合!");
		}

		//等待线程准备就绪
		synchronized (this) {
			try {

				if (sender.getState() != Thread.State.TIMED_WAITING)
					this.wait(10);

				if (receiver.getState() != Thread.State.BLOCKED)
					this.wait(10);

				if (receiver.getState() != Thread.State.BLOCKED)
					this.wait(10);

			} catch (InterruptedException e) {

				ret = -4;

				e.printStackTrace();
			}

		}

		return ret;
	}


	/**
	 * Waits until the current decode thread has terminated, then starts a new one for mode and
	 * sampleRate. It returns false after 3000 ms or when the factory returns null; in the second
	 * case decoder still points at the finished thread.
	 */
	public boolean changeBaudrate(int mode, int sampleRate) {

		ready = false;

		long start = SystemClock.elapsedRealtime();

		short[] theLastFrame = new short[300];

		while (true) {
			synchronized (sampleQueue) {
				// The same 300-sample all-zero array is queued about every 100 ms, and notify
				// wakes a decoder blocked on the queue so that it can consume it.
				sampleQueue.add(theLastFrame);
				sampleQueue.notify();
			}

			if (isDecoderFinished()) {

				ready = true;

				FrameDecodeThread tmpDecoder = DecoderFactory.createDecoder(
						sampleRate, mode, sampleQueue, this);

				if (tmpDecoder != null) {
					decoder = tmpDecoder;
					decoder.start();
					return true;
				}

				Log2.info(TAG, "不支持当前波特率和采样率组合!");

				return false;
			}
			long current = SystemClock.elapsedRealtime();

			if (current - start > 3000) {
				Log2.info(TAG, "waiting to long to changeBaudrate!");
				return false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The decoder swap happens only when prepare returns 1. The method returns prepare's result,
	 * so 1 comes back even when changeBaudrate fails, and only the log tells the two apart.
	 */
	public int changeSampleRate(int mode, int sampleRate) {

		int ret = -1;

		ret = AudioUtils.prepare(sampleRate);
		if (ret == 1) {

			if (sender != null)
				sender.pause(); // 通知线程休眠

			if (receiver != null && receiver.getRecorder() != null) {
				receiver.getRecorder().initCapture(); // 通知线程休眠
			}

			this.sampleRate = sampleRate;

			try {

				Thread.sleep(100);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			boolean ok = changeBaudrate(mode, sampleRate);

			if (ok) {
				Log2.info(TAG, "切换采样率成功!");

			} else {

				Log2.info(TAG, "切换采样率失败!");
			}

		} else {

			Log2.info(TAG, "切换采样率失败!");
		}

		return ret;
	}


	private boolean isDecoderFinished() {
		if (decoder != null)
			return decoder.getState() == Thread.State.TERMINATED;
		else
			return true;
	}


	/**
	 * Sends inOff bytes of inBuf and blocks until the exchange ends. Returns the number of reply
	 * bytes copied into outBuf, or STATE_ERROR (-3) on error, timeout or spent retries.
	 */
	public int transceive(byte[] inBuf, int inOff, byte[] outBuf, int mode,
			int paddingMode) {

		errorCount = 0;
		setStatus(STATE_IDLE);
		setState(STATE_IDLE);
		retryLeft = MAX_RETRIES;

		byte[] buf = null;
		int sendIdOffset = 0;
		if (AudioConfig.useHeadset) {
			buf = ByteUtils.buildPacket(inBuf, inOff, sendId);
			sendIdOffset = 2;
		} else {
			buf = new byte[inOff];
			System.arraycopy(inBuf, 0, buf, 0, inOff);
		}

		buf = ByteUtils.appendCrc(buf, buf.length);
		Log2.info(TAG, "sendCommand:" + ByteUtils.toHex(buf, buf.length));

		command = buf;
		samples = encoder.encodeData(buf, sampleRate, mode);

		Log2.info(TAG, " transcommand : resetTime");
		AudioUtils.startTime = SystemClock.elapsedRealtime();

		FileUtilsBridge.createInstance(inOff,mode);
		sender.send(samples);

		int result = STATE_ERROR;
		while (true) {
			if (status != STATE_IDLE) {
				// 发送错误，跳出处理循环
				if (status == STATE_ERROR) {
					sendId++;
					return result;
				} else if (status == STATE_READY) {
					// 防错
					remaining -= sendIdOffset;
					System.arraycopy(buffer, sendIdOffset, outBuf, 0, remaining);
					result = remaining;
					sendId++;
					return result;
				}

				if (status == STATE_TIMEOUT) {
					synchronized (decoder.pendingQueue) {
						decoder.pendingQueue.clear();
					}
					if (isReceiverWaiting()) {
						decoder.setState(STATE_TIMEOUT);
						Log2.debug(TAG,
								"Transcommand TimeOut!\r\n*************************************");
					}
					sendId++;
					return result;
				}

				// FAILED waits until the receiver is idle with no result and then becomes TIMEOUT,
				// so the next pass returns; RESEND drops back to IDLE, so polling and the read
				// timeout start over.
				if (status == STATE_FAILED) {
					if (isAckPending()) {
						setStatus(STATE_TIMEOUT);
					}
				} else if (status == STATE_RESEND) {
					if (isAckPending()) {
						setStatus(STATE_IDLE);
					}
				}
			} else {
				long current = SystemClock.elapsedRealtime();
				if (current - AudioUtils.startTime > AudioConfig.readTimeout) {
					setState(STATE_TIMEOUT);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (state == STATE_TIMEOUT) {
				// Only headset mode resends. The first three timeouts see retryLeft 5, 4 and 3, so
				// rebootAudio restarts audio on the third; once no retries are left, FAILED leads
				// to a STATE_ERROR return.
				if (AudioConfig.useHeadset && retryLeft > 0) {
					rebootAudio();
					Log2.debug(TAG, "通信超时   剩余重发次数:" + retryLeft);
					retryLeft -= 1;
					queueSamples(samples);
					setStatus(STATE_RESEND);
				} else {
					setStatus(STATE_FAILED);
					setState(STATE_IDLE);
					Log2.debug(TAG, "通讯超时");
				}
				continue;
			}

			// retryOrFail sets SENDING after a rejected reply; once the receiver is idle, the tone
			// frame is sent and state goes back to IDLE.
			if (state == STATE_SENDING) {
				if (isAckPending()) {
					setState(STATE_IDLE);
					sendIdleFrame();
				}
			}

		}

	}

	private boolean isReceiverWaiting() {
		return receiver.getState() == Thread.State.WAITING;
	}

	private boolean isAckPending() {
		return receiver.getResult() == -1 && receiver.getState() == Thread.State.WAITING;
	}

	public synchronized int onReceive(byte[] outBuf, int outOff) {
		if (outBuf == null || outOff <= 0) {
			Log2.info(TAG, "outBuf is null");
			setState(STATE_ERROR);// 设置状态-3
			return 0;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(outBuf);
			Log2.info(TAG, "接收到数据: length = " + outOff + ",data = "
					+ ByteUtils.toHex(outBuf, outOff));
		}

		if (!ByteUtils.verifyCrc(outBuf, outOff)) {
			Log2.info(TAG, "crc check false");
			retryOrFail();
			return 0;
		}

		// The header must carry the current sendId, so a late reply to an earlier packet is
		// rejected.
		if (AudioConfig.useHeadset && !ByteUtils.isHeaderMatch(sendId, outBuf)) {
			Log2.info(TAG, "sendId check false");
			retryOrFail();
			return 0;
		}

		System.arraycopy(outBuf, 0, buffer, 0, outOff);
		remaining = outOff - 2;
		setState(STATE_READY);// 状态:有数据接收

		return 0;
	}

	private void retryOrFail() {
		rebootAudio();
		if (retryLeft > 0) {
			Log2.debug(TAG, " 剩余重发次数:" + retryLeft);
			retryLeft -= 1;
			setState(DecodeManager.STATE_SENDING);
		} else {
			setStatus(DecodeManager.STATE_FAILED);
			setState(DecodeManager.STATE_IDLE);// 设置为空闲状态
			Log2.debug(TAG, "通讯失败");
		}
	}

	private void rebootAudio() {
		// Acts only when exactly three retries remain, and holds AudioUtils.recordLock across the
		// stop and the restart.
		if (retryLeft == 3) {
			synchronized (AudioUtils.recordLock) {
				Log2.debug(TAG, "重启音频.....");
				try {
					AudioUtils.stopAudio();
					Log2.debug(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Log2.debug(TAG, "准备启动.....");
					AudioUtils.startAudio();
					Log2.debug(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	public void sendIdleFrame() {
		if (encoder != null) {
			short[] idle = encoder.encodeTone(pad, sampleRate);
			AudioUtils.startTime = SystemClock.elapsedRealtime();
			sender.send(idle);
		}
	}


	public void prepareSamples() {
		if (samples == null && encoder != null && command != null) {
			samples = encoder.encodeData(command, sampleRate, pad);
			queueSamples(samples);
		}
	}

	/**
	 * Restarts the read timer before sending, so each resend gets a full readTimeout window.
	 */
	private void queueSamples(short[] samples) {
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		setState(STATE_IDLE);
		sender.send(samples);
	}

}
