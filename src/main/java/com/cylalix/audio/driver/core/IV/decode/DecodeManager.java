/*
 * Runs one request/response exchange over an audio link. sendCommand frames the bytes (an optional
 * two-byte sequence header plus CRC) and has WaveEncoder turn them into PCM. It queues that PCM on
 * the SendThread, then waitResponse polls the shared event and state fields every 10 ms until a
 * reply, an error or a timeout ends the wait. Reply frames arrive through onDataReceived, which
 * checks them and copies them into receiveBuffer. startDecoding starts the send, receive and
 * decoder threads once and must run before any command; changeBaudrate and changeSampleRate
 * replace the decoder thread that reads bufferQueue.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audioio.AudioUtils;
import com.cylalix.audio.driver.core.IV.plugin.FileUtilsBridge;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;

import java.lang.Thread.State;
import java.util.LinkedList;

public class DecodeManager {
	private static final String TAG = "DecodeManager";

	public static final int STATE_RECEIVED = 1;
	public static final int STATE_ERROR = -3;
	public static final int STATE_RETRY = 2;
	public static final int STATE_IDLE = 0;
	public static final int STATE_RESET = 3;
	public static final int STATE_RESEND = 4;
	public static final int STATE_TIMEOUT = -1;
	public int sendCount = 0;
	public int retryCount = 0;
	public int state = 0;
	public int event = 0;
	/**
	 * Static, so every instance shares one id; it is bumped after each finished exchange and,
	 * being a byte, wraps from 127 to -128.
	 */
	private static byte sequenceId = 0x00;
	public int pendingCount = 0;
	/**
	 * Holds the last accepted reply frame including its CRC; onDataReceived copies the whole frame
	 * here, so a frame longer than 2048 bytes would overflow it.
	 */
	private byte[] receiveBuffer = new byte[2048];
	/**
	 * Set to false while changeBaudrate waits for the old decoder to stop, and left false if that
	 * wait gives up.
	 */
	public boolean switching = true;
	public Object lock = new Object();
	/**
	 * Shared with the decoder thread, which takes sample packets from it; producers lock the list
	 * itself and notify after each add.
	 */
	public LinkedList bufferQueue = new LinkedList();
	private SyncFindThread decoder = null;
	private SendThread sender = new SendThread(this);
	private ReceiveThread receiver = new ReceiveThread(this);
	private WaveEncoder encoder = new WaveEncoder();
	private int sampleRate;
	private int receivedLength;
	private int sampleOffset = 0;
	private short[] pcmBuffer = null;
	private byte[] lastCommand = null;
	private static final int DEFAULT_RETRY = 5;

	public void setState(final int state) {
		this.state = state;
	}

	public DecodeManager(final int sampleRate) {
		Log2.debug(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	public int getState() {
		return this.state;
	}

	public synchronized int getEvent() {
		return this.event;
	}

	public void setEvent(final int event) {
		this.event = event;
	}

	/**
	 * Returns the result of AudioUtils.prepare, or -4 if interrupted during the start-up wait. A
	 * Thread can be started only once, so a second call on the same instance throws
	 * IllegalThreadStateException. engin_id reaches the factory as the baud code.
	 */
	public int startDecoding(final int engin_id, final int sampleRate) {
		int result = -4;

		do {
			result = AudioUtils.prepare(sampleRate);
			// 首先启动发送线程
			this.sender.start();
			this.sender.refreshTrack();
			// 再启动接收线程
			this.receiver.start();
			// 最后启动解码线程
			this.decoder = DecoderFactory.createDecoder(sampleRate, engin_id, this.bufferQueue, this);
			if (this.decoder != null) {
				this.decoder.start();
			} else {
				Log2.info(TAG, "不支持当前波特率和采样率组合!");
			}
			// wait releases this monitor and pauses at most 10 ms per check, so start-up waits
			// about 30 ms at most and does not confirm that the threads reached those states.
			synchronized (this) {
				try {
					// 短暂等待各线程进入运行状态
					if (this.sender.getState() != State.TIMED_WAITING)
						wait(10L);
					if (this.receiver.getState() != State.BLOCKED)
						wait(10L);
					if (this.receiver.getState() != State.BLOCKED)
						wait(10L);

				} catch (final InterruptedException e) {
					result = -4;
					e.printStackTrace();
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Stops the current decoder by feeding it all-zero packets, then starts a replacement for the
	 * new pair. It adds another stop packet every 100 ms and returns false if the factory has no
	 * decoder for the pair or the old thread has not terminated within 3000 ms.
	 */
	public boolean changeBaudrate(final int baudRate, final int sampleRate) {
		this.switching = false;
		// 切换了波特率不能立即createDecoder，需等待旧的解码线程结束
		final long tick1 = SystemClock.elapsedRealtime();// waiting decoder stopped
		final short[] stopPattern = new short[300];
		do {
			synchronized (this.bufferQueue) {// 往缓冲队列中加入300个数据为0的包以停止解码线程
				this.bufferQueue.add(stopPattern);
				this.bufferQueue.notify();
			}
			// With no decoder yet this is true at once, so the new thread is created on the first
			// pass.
			if (this.isDecoderStopped()) {
				this.switching = true;
				final SyncFindThread temp = DecoderFactory.createDecoder(sampleRate, baudRate, this.bufferQueue, this);
				if (temp != null) {
					this.decoder = temp;
					this.decoder.start();
					return true;
				} else {
					Log2.info(TAG, "不支持当前波特率和采样率组合!");
					return false;
				}
			} else {
				if (SystemClock.elapsedRealtime() - tick1 > 3000L) {
					Log2.info(TAG, "waiting to long to changeBaudrate!");
					return false;
				}
				try {
					Thread.sleep(100L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (true);
	}

	/**
	 * Only a prepare result of 1 proceeds. The returned value is that prepare result, so a failed
	 * changeBaudrate is logged but not reported to the caller.
	 */
	public int changeSampleRate(final int baudRate, final int sampleRate) {
		int result;
		// 重新划分音轨
		result = AudioUtils.prepare(sampleRate);
		do {
			if (result == 1) {
				// 发送线程尝试刷新track
				if (this.sender != null)
					this.sender.refreshTrack();
				// 记录音轨
				if (this.receiver != null && this.receiver.getReader() != null)
					this.receiver.getReader().initRecorder();
				this.sampleRate = sampleRate;
				// 等待发送线程刷新完毕
				try {
					Thread.sleep(100L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				// 改变波特率
				if (this.changeBaudrate(baudRate, sampleRate))
					Log2.info(TAG, "切换采样率成功!");
				else
					Log2.info(TAG, "切换采样率失败!");
			} else
				Log2.info(TAG, "切换采样率失败!");
		} while (false);
		return result;
	}

	private boolean isDecoderStopped() {
		boolean result = true;
		if (this.decoder != null) {
			result = this.decoder.getState() == State.TERMINATED;
		}
		return result;
	}

	/**
	 * Blocks the caller until waitResponse ends. Returns the number of payload bytes copied into
	 * outData, with header and CRC removed, or -3 on error or timeout. Event, state and retryCount
	 * are reset first so leftovers from an earlier command cannot end this one.
	 */
	public int sendCommand(final byte[] inData, final int inLen, final byte[] outData, final int baudRate,
			final int sampleRate) {
		int result;
		this.sendCount = 0;
		this.setEvent(0);
		this.setState(STATE_IDLE);
		this.retryCount = DEFAULT_RETRY;
		byte[] afterAddID = null;
		int headerLen = 0;
		do {
			// With autoRestart the packet carries the current sequence id, and the two header
			// bytes are stripped from the reply later; otherwise the first inLen bytes go out
			// unchanged.
			if (Config.autoRestart) {
				afterAddID = ByteUtils.buildPacket(inData, inLen, DecodeManager.sequenceId);
				headerLen = 2;
			} else {
				afterAddID = new byte[inLen];
				System.arraycopy(inData, 0, afterAddID, 0, inLen);
			}
			final byte[] sendData = ByteUtils.appendCrc(afterAddID, afterAddID.length);
			Log2.info(TAG, "sendCommand:" + ByteUtils.toHex(sendData, sendData.length));
			// Kept so prepareSamples can encode the same frame again.
			this.lastCommand = sendData;
			this.pcmBuffer = this.encoder.encodeFrame(sendData, this.sampleRate, baudRate);

			Log2.info(TAG, " transcommand : resetTime");
			// Starts the clock that waitResponse compares with Config.writeTimeout.
			AudioUtils.lastTickTime = SystemClock.elapsedRealtime();
			FileUtilsBridge.createInstance(inLen, baudRate);
			this.sender.enqueue(this.pcmBuffer);
			result = this.waitResponse(outData, headerLen);
		} while (false);
		return result;
	}

	/**
	 * Only event -3, 1 or -1 leaves the loop, and each of these advances sequenceId so the next
	 * request expects a new id. Event 3 turns into -1 once the receiver waits in timeout mode, and
	 * event 4 goes back to 0 so polling resumes after a resend.
	 */
	private int waitResponse(final byte[] outData, final int headerLen) {
		int result = -3;
		do {
			if (this.event == 0) {
				if (SystemClock.elapsedRealtime() - AudioUtils.lastTickTime > Config.writeTimeout)
					this.setState(STATE_TIMEOUT);
				try {
					Thread.sleep(10L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			} else if (this.event == -3) {
				result = -3;
				++DecodeManager.sequenceId;
				break;
			} else if (this.event == 1) {
				// receivedLength already excludes the two CRC bytes; e.g. a 10-byte frame with
				// autoRestart gives 8 - 2 = 6 bytes, copied from receiveBuffer[2..8).
				this.receivedLength -= headerLen;
				System.arraycopy(this.receiveBuffer, headerLen, outData, 0, this.receivedLength);
				result = this.receivedLength;
				++DecodeManager.sequenceId;
				break;
			} else if (this.event == -1) {
				// Drops samples still queued for the decoder so they are not decoded against the
				// next command.
				synchronized (this.decoder.queue) {
					this.decoder.queue.clear();
				}
				if (this.isReceiverWaiting()) {
					this.decoder.setState(STATE_TIMEOUT); // 通知解码线程超时响应
					Log2.debug(TAG, "Transcommand TimeOut!" + "\r\n*************************************");
				}
				result = -3;
				++DecodeManager.sequenceId;
				break;
			} else if (this.event == 3) {
				if (this.isRetryPending())
					this.setEvent(STATE_TIMEOUT);
			} else if (this.event == 4 && this.isRetryPending()) {
				this.setEvent(STATE_IDLE);
			}
			// With autoRestart and retries left, the stored PCM is queued again and sendSamples
			// resets the state and the clock. Otherwise event 3 is set, which later becomes -1 and
			// ends the wait.
			if (this.state == STATE_TIMEOUT) { // 发生超时
				if (Config.autoRestart && this.retryCount > 0) {
					this.resetAudioDriver();
					Log2.debug(TAG, "通信超时   剩余重发次数:" + this.retryCount);
					--this.retryCount;
					this.sendSamples(this.pcmBuffer);
					this.setEvent(STATE_RESEND);
				} else {
					this.setEvent(STATE_RESET);
					this.setState(STATE_IDLE);
					Log2.debug(TAG, "通讯超时");
				}
			} else if (this.state == STATE_RETRY && this.isRetryPending()) {
				this.setState(STATE_IDLE);
				this.sendPattern();
			}
		} while (true);
		return result;
	}

	private boolean isReceiverWaiting() {
		return this.receiver.getState() == State.WAITING;
	}

	private boolean isRetryPending() {
		return this.receiver.getMode() == STATE_TIMEOUT && this.receiver.getState() == State.WAITING;
	}

	/**
	 * Returns 0 in every case. len counts the two CRC bytes. A frame must pass the CRC check and,
	 * with autoRestart, carry the current sequence id; otherwise it counts as a failed attempt.
	 */
	public synchronized int onDataReceived(final byte[] outBuf, final int len) {
		int result = 0;
		do {
			if (outBuf != null && len > 0) {
				final StringBuffer sb = new StringBuffer();
				sb.append(outBuf);
				Log2.info(TAG, "接收到数据: length = " + len + ",data = " + ByteUtils.toHex(outBuf, len));
				if (!ByteUtils.verifyCrc(outBuf, len)) {
					Log2.info(TAG, "crc check false");
					this.retryOrFail();
					break;
				}
				if (Config.autoRestart && !ByteUtils.isHeaderMatch(DecodeManager.sequenceId, outBuf)) {
					Log2.info(TAG, "sendId check false");
					this.retryOrFail();
					break;
				}
				System.arraycopy(outBuf, 0, this.receiveBuffer, 0, len);
				this.receivedLength = len - 2;
				this.setState(STATE_RECEIVED);
			} else {
				Log2.info(TAG, "outBuf is null");
				this.setState(STATE_ERROR);
			}
		} while (false);
		return result;
	}

	/**
	 * Uses the same retryCount as the timeout path, so CRC failures and timeouts draw from one
	 * budget of DEFAULT_RETRY attempts.
	 */
	private void retryOrFail() {
		this.resetAudioDriver();
		if (this.retryCount > 0) {
			Log2.debug(TAG, " 剩余重发次数:" + this.retryCount);
			--this.retryCount;
			this.setState(STATE_RETRY);
		} else {
			this.setEvent(STATE_RESET);
			this.setState(STATE_IDLE);
			Log2.debug(TAG, "通讯失败");
		}
	}

	/**
	 * Restarts the devices only when retryCount is exactly 3. Starting from 5 and decrementing
	 * after each call, that is the third failed attempt. Holding recordLock keeps other holders of
	 * that lock out while the devices are down.
	 */
	private void resetAudioDriver() {
		if (this.retryCount == 3) {
			synchronized (AudioUtils.recordLock) {
				Log2.debug(TAG, "重启音频.....");
				try {
					AudioUtils.stopDevices();
					Log2.debug(TAG, "卸载完毕.....");
					Thread.sleep(10L);
					Log2.debug(TAG, "准备启动.....");
					AudioUtils.startDevices();
					Log2.debug(TAG, "启动完毕.....");
					Thread.sleep(10L);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendPattern() {
		// 发送WAVCODE
		if (this.encoder != null) {
			// The tone is built from sampleOffset and sampleRate; resetting lastTickTime makes the
			// timeout count from this tone.
			final short[] pattern = this.encoder.encodeTone(this.sampleOffset, this.sampleRate);
			AudioUtils.lastTickTime = SystemClock.elapsedRealtime();
			this.sender.enqueue(pattern);
		}
	}

	public void prepareSamples() {
		// Acts only when no PCM is held and a command was sent before.
		if (this.pcmBuffer == null && this.encoder != null && this.lastCommand != null) {
			final short[] samples = this.encoder.encodeFrame(this.lastCommand, this.sampleRate, this.sampleOffset);
			this.pcmBuffer = samples;
			this.sendSamples(samples);
		}
	}

	private void sendSamples(final short[] freePcmBuffer) {
		// Restarting the clock and setting STATE_IDLE keep waitResponse from treating the earlier
		// timeout as a new one.
		AudioUtils.lastTickTime = SystemClock.elapsedRealtime();
		this.setState(STATE_IDLE);
		this.sender.enqueue(freePcmBuffer);
	}
}
