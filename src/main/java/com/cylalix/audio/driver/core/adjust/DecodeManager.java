/*
 * Runs one request/response exchange over an audio link. sendCommand frames the bytes with an
 * optional send-id header and a CRC, has WaveBuilder turn them into samples, and queues them on
 * the send thread. waitResult then polls recvState and decodeState until a frame arrives or the
 * exchange fails, resending on timeout while retries remain. Received frames come in through
 * onReceive or onReceiveChecked, which validate them and copy them into recvBuffer for waitResult
 * to read. startDecode must run first, since it prepares the device and starts the send, receive
 * and decoder threads; the threads share the public state fields, shortQueue and the static
 * AudioDevice.timestamp that starts each timeout clock.
 */
package com.cylalix.audio.driver.core.adjust;

import android.os.SystemClock;
import android.util.Log;

import com.cylalix.audio.driver.core.audio.AudioDevice;
import com.cylalix.audio.driver.core.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.AudioUtils;
import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;

public class DecodeManager extends Observable {

	private static final String TAG = "DecodeManager";

	/**
	 * Shared codes for both decodeState and recvState; the negative values mark a timeout and an
	 * empty or invalid buffer.
	 */
	public static final int STATE_FAILED = 3;
	public static final int STATE_IDLE = 0;
	public static final int STATE_NULL_BUF = -3;
	public static final int STATE_RECEIVED = 1;
	public static final int STATE_RESEND = 2;
	public static final int STATE_SENDING = 4;
	public static final int STATE_TIMEOUT = -1;
	public int decodeState = STATE_IDLE;
	public int recvState = STATE_IDLE;

	/**
	 * Static, so one counter serves every instance; it is a byte, so it wraps from 127 to -128 as
	 * each finished exchange increments it.
	 */
	private static byte sendId = 0;
	public int errorCount = 0;
	/**
	 * 2048 bytes; both receive callbacks reject any longer frame before copying into it.
	 */
	private byte[] recvBuffer = new byte[256 * 8];
	public  boolean ready = true;
	public Object listLock = new Object();
	/**
	 * Sample blocks waiting for the decoder thread; the same list is handed to FindThreadFactory,
	 * and addSamples and rebuildDecoder push into it.
	 */
	public LinkedList shortQueue = new LinkedList();

	/**
	 * Copies of every block since the last resetState, kept so the filter path in waitResult can
	 * decode the whole recording again.
	 */
	private LinkedList sampleHistory = new LinkedList();

	private FindThread decodeThread = null;
	private SendThread sendThread = new SendThread(this);
	private ReceiveThread receiveThread = new ReceiveThread(this);
	
	
	private WaveBuilder waveBuilder = new WaveBuilder();
	private int recvLength; // 最近数据的长度
	private int sampleRate;
	public int transState = STATE_IDLE;
	public int resendCount = 0;
	public int receivedCount = 0;
	private int codecType = 0;
	private short[] sendSamples = null;
	private byte[] sendBytes = null;
	/**
	 * resendCount starts here, and resetAudioDevice restarts the device only when the count has
	 * fallen to 3.
	 */
	private static final int MAX_RESEND = 5; // 最大重发次数

	public int timeoutCount = 0;
	public boolean sendReady = true;
	public Object processLock = new Object();

	public void setDecodeState(int decodeState) {
		Logger.debug(TAG, "set  decodeState:" + decodeState);
		this.decodeState = decodeState;
	}

	/**
	 * Stores the sample rate only; no thread starts until startDecode.
	 */
	public DecodeManager(int sampleRate) {
		Logger.info(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	/**
	 * The history gets a clone, so later writes by the caller to the array do not alter it, while
	 * shortQueue gets the caller's array itself.
	 */
	public void addSamples(short[] samples) {
		sampleHistory.add(samples.clone());
		shortQueue.add(samples);
		shortQueue.notify();
	}

	public int getDecodeState() {
		return decodeState;
	}

	public synchronized int getRecvState() {
		return recvState;
	}

	public void setRecvState(int recvState) {
		this.recvState = recvState;
	}

	/**
	 * Returns the AudioDevice.prepare result, or -4 if interrupted while waiting. If
	 * FindThreadFactory does not support the codec and rate pair, decodeThread stays null and only
	 * a log line is written.
	 */
	public int startDecode(int codecType, int sampleRate) {
		int ret = 0;
		ret = AudioDevice.prepare(sampleRate);
		this.codecType = codecType;
		sendThread.start();
		sendThread.refreshTrack();
		receiveThread.start();
		decodeThread = FindThreadFactory.create(sampleRate, codecType, shortQueue, this);
		if (decodeThread != null) {
			decodeThread.start();
		} else {
			Logger.debug(TAG, "不支持当前波特率和采样率组合!");
		}
		// Gives the new threads up to three 10 ms waits to reach their idle states before
		// returning; wait releases this lock so they can run, and a notify can end a wait early.
		synchronized (this) {
			try {
				if (sendThread.getState() != Thread.State.TIMED_WAITING) {
					this.wait(10);
				}
				if(receiveThread.getState() != Thread.State.BLOCKED){
					this.wait(10);
				}
				if(receiveThread.getState() != Thread.State.BLOCKED){
					this.wait(10);
				}
			} catch (InterruptedException e) {
				ret = -4;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Feeds 300-sample blocks of zeros into shortQueue every 100 ms until the current decoder
	 * thread terminates, then starts a new one. Returns false after 3 seconds, leaving ready
	 * false.
	 */
	public boolean rebuildDecoder(int codecType, int sampleRate) {
		ready = false;
		long start = SystemClock.elapsedRealtime();
		short[] samples = new short[300];
		while (true) {
			synchronized (shortQueue) {
				shortQueue.add(samples);
				shortQueue.notify();
			}
			if (isDecodeFinished()) {
				break;
			} else {
				long now = SystemClock.elapsedRealtime();
				if (now - start > 3000) {
					Logger.debug(TAG, "waiting to long to changeBaudrate!");
					return false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ready = true;
		// recreate decode thread
		FindThread ff = FindThreadFactory.create(sampleRate, codecType,
				shortQueue, this);
		if (ff != null) {
			// codecType changes only when the factory returns a thread; otherwise the old value
			// stays and decodeThread still refers to the finished thread.
			this.codecType = codecType;
			decodeThread = ff;
			decodeThread.start();
		} else {
			Logger.debug(TAG, "不支持当前波特率和采样率组合!");
			return false;
		}
		return true;
	}

	public int changeSampleRate(int codecType, int sampleRate) {
		// Only a prepare result of 1 counts as success. The returned value is that result even
		// when rebuildDecoder fails.
		int result = AudioDevice.prepare(sampleRate);
		if (result == 1) {
			if (sendThread != null) {
				sendThread.refreshTrack();
			}
			if (receiveThread != null && receiveThread.getReader() != null) {
				receiveThread.getReader().initAudioDevice();
			}
			this.sampleRate = sampleRate;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean ret = rebuildDecoder(codecType, sampleRate);
			if (ret) {
				Logger.debug(TAG, "切换采样率成功!");
			} else {
				Logger.debug(TAG, "切换采样率失败!");
			}
		} else {
			Logger.debug(TAG, "切换采样率失败!");
		}
		return result;
	}

	private boolean isDecodeFinished() {
		// True when there is no decoder thread or it has terminated.
		if (decodeThread != null) {
			if (decodeThread.getState() == Thread.State.TERMINATED) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 初始化发送状态，发出数据并等待结果
	 */
	public int sendCommand(byte[] inBuf, int len, byte[] outBuf, int sendRate,
			int timeout) {
		// 初始化
		resetState();
		// Clears both state fields and restores the full resend budget, so states left from the
		// last exchange cannot end this wait early.
		transState = STATE_IDLE;
		this.setRecvState(STATE_IDLE);
		Log.d(TAG, "transCommand SET setDecodeState 0");
		this.setDecodeState(STATE_IDLE);
		resendCount = MAX_RESEND;
		// 准备报文数据
		int min = 0; // 控制字节长度
		// 添加控制字节
		byte[] temp = null;
		// With CHECK_SEND_ID the header adds two control bytes, which waitResult skips through
		// min; otherwise the first len bytes are copied unchanged.
		if (Constants.CHECK_SEND_ID) {
			temp = AudioUtils.addHeader(inBuf, len, sendId);
			min = 2;
		} else {
			temp = new byte[len]; 
			System.arraycopy(inBuf, 0, temp, 0, len);
			min = 0;
		}
		// 附加CRC
		temp = AudioUtils.appendCrc(temp, temp.length);
		Logger.debug(TAG, "sendCommand:" + AudioUtils.toHexString(temp, temp.length));
		// sendSamples is queued again by the timeout path in waitResult, and sendBytes lets
		// resendLast rebuild the wave.
		sendBytes = temp;   // 缓存 发送的 二进制； 用于重发
		
		sendSamples = waveBuilder.buildWave(temp, sampleRate, sendRate); // 生成波形数据
		// 发出数据

		Logger.debug(TAG, " transcommand : resetTime");
		// Restarts the timeout clock read by waitResult before the samples are queued.
		AudioDevice.timestamp = SystemClock.elapsedRealtime();
		FileUtilsBridge.createInstance(len,sendRate);
		sendThread.enqueue(sendSamples); // 进发送队列

		return waitResult(outBuf, min);
	}

	private void resetState() {
		timeoutCount = 0;
		sendReady = true;
		sampleHistory.clear();
		Constants.sequence = 0;
	}

	/**
	 * 等待接收结果，超时则按剩余次数重发。
	 */
	private int waitResult(byte[] outBuf, int min) {
		// Has no overall deadline: it sleeps 10 ms only while recvState is IDLE and returns only
		// on NULL_BUF, RECEIVED or TIMEOUT, giving the copied byte count for RECEIVED and -3
		// otherwise.
		int ret = STATE_NULL_BUF;
		while (true) {
			int state = recvState;
			if (state == STATE_IDLE) {
				try {
					// Once TRANSCOMMAND_TIMEOUT_MS has passed since the last send, decodeState
					// becomes TIMEOUT, which the resend block below handles.
					if (SystemClock.elapsedRealtime() - AudioDevice.timestamp > Constants.TRANSCOMMAND_TIMEOUT_MS ) { //超时
						setDecodeState(-1);
					}
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (state == STATE_NULL_BUF) {
				ret = STATE_NULL_BUF;
				sendId++; // 下一次发送使用新的 sendId
				return ret;
			} else if (state == STATE_RECEIVED) {
					// Example: min 2 and a 10-byte frame give recvLength 8 from onReceive, then 6
					// here, so 6 bytes from offset 2 are copied; a shorter outBuf caps it, and a
					// negative length becomes 0.
					recvLength -= min;
					int copyLen = Math.max(0, Math.min(recvLength, outBuf.length));
					System.arraycopy(recvBuffer, min, outBuf, 0, copyLen);
					ret = copyLen;
					sendId++;
					return ret;
			} else if (state == STATE_TIMEOUT) {
				// 接收解码清空接收缓存
				synchronized (decodeThread.queue) {
					decodeThread.queue.clear();
				}
				if(isReceiverWaiting()){
					decodeThread.setState(-1);
					Logger.info(TAG,"Transcommand TimeOut!\r\n*************************************");
				}
				sendId++;
				return ret;
			} else if (state == STATE_FAILED) {
				// FAILED turns into TIMEOUT, and SENDING back into IDLE, only once the receive
				// thread reports run state -1 and is waiting.
				if (isRecvTimeout()) {
					// 接收超时
					setRecvState(STATE_TIMEOUT);
				}
			} else if (state == STATE_SENDING) {
				if(isRecvTimeout()){
					setRecvState(STATE_IDLE);
				}
			}
			// 判断状态 决定是否重发
			if (decodeState == STATE_TIMEOUT) {
				// Resends the same samples only when send ids are checked and retries remain;
				// addCmdTask resets decodeState and the clock, so the next timeout needs another
				// full TRANSCOMMAND_TIMEOUT_MS.
				if (Constants.CHECK_SEND_ID && resendCount > 0) {
					resetAudioDevice();
					
					Logger.info(TAG, "通信超时" + "   剩余重发次数:" + resendCount);
					// 重发次数 -1
					resendCount--;
					// 此时只是重发一次最后一条指令
					addCmdTask(sendSamples);
					setRecvState(STATE_SENDING);
				} else {
					Logger.debug(TAG, "in TIMEOUT PATH:" + timeoutCount);
					// Flattens every block in sampleHistory into one array, smooths it, and
					// re-runs a one-shot decoder on copies of it with a rising threshold, stopping
					// at the first success or after LONG_TIMEOUT_MS.
					if(Constants.USE_FILTER){
						synchronized (processLock) {
							Log.d(TAG, "振幅数据整理开始:" + SystemClock.elapsedRealtime());
							long start = SystemClock.elapsedRealtime();
							ArrayList count = new ArrayList();
							for (int i = 0; i < sampleHistory.size(); i++) {
								short[] item = (short[]) sampleHistory.get(i);
								for (int j = 0; j < item.length; j++) {
									count.add(Short.valueOf(item[j]));
								}
							}
							short[] all = new short[count.size()];
							for (int i = 0; i < all.length; i++) {
								all[i] = (Short) count.get(i);
							}
							AudioUtils.smooth(all, 0, all.length);
							long end = SystemClock.elapsedRealtime();
							Log.d(TAG, "振幅数据整理耗时:" + (end - start));
							// 尝试次数 = 波形最大振幅 / 振幅步长
							int step = Constants.SILENCE_MS;
							// Example: sequence 1000 and SILENCE_MS 100 give 10 tries, with
							// RECEIVE_TIMEOUT_MS set to 0, 100 and so on up to 900.
							int count2 = Constants.sequence
									/ Constants.SILENCE_MS / 1;
							Log.d(TAG, "波形最大振幅:" + Constants.sequence + " 振幅解码尝试次数:"
									+ count2);
							for (int i = 0; i < count2; i++) {
								// Refreshes the shared timestamp on each try, so the timeout clock
								// restarts from the end of the decoding.
								AudioDevice.timestamp = SystemClock
										.elapsedRealtime();
								if (SystemClock.elapsedRealtime() - start > Constants.LONG_TIMEOUT_MS) {
									Log.d(TAG, "振幅解码时间结束");
									break;
								}
								DecodeCallable decoder = null;
								// Codec 3 selects DecodeTask14700 and codec 0 selects
								// DecodeTask3675.
								if (codecType == 3) {
									decoder = new DecodeTask14700(this);
									Logger.debug(TAG, ">>>>>>>>>>>>>>>>>创建14700振幅解码<<<<<<<<<<<<<<<<<");
								} else if (codecType == 0) {
									decoder = new DecodeTask3675(this);
									Logger.debug(TAG, ">>>>>>>>>>>>>>>>>创建3675振幅解码<<<<<<<<<<<<<<<<<");
								}
								Logger.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 "+ i * step + "<<<<<<<<<<<<<<<<<");
								decoder.dataBuff = all.clone();
								Logger.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 拷贝结束<<<<<<<<<<<<<<<<<");
								Constants.RECEIVE_TIMEOUT_MS = i * step; // 设定最小振幅
								if ((Integer) decoder.call() == DecodeCallable.STATE_FINISHED) {
									Log.e(TAG, "callable decode success and minAMP="+Constants.RECEIVE_TIMEOUT_MS);
									Log.d(TAG, "after callable ending:"+ decodeState);
									break;
								}
							}
						}
					}
					Log.d(TAG, "after callable end:"
							+ decodeState);
					// 振幅解码已收到数据
					if (decodeState == STATE_RECEIVED) {
						continue;
					}
					// FAILED later becomes TIMEOUT through the branch above and ends the wait once
					// the receive thread is idle.
					setRecvState(STATE_FAILED);
					Log.d(TAG, "TIMEOUT  SET setDecodeState 0");
					this.setDecodeState(STATE_IDLE);
					Logger.info(TAG, "通讯超时");
				}
			} else if (decodeState == STATE_RESEND) {
				// RESEND comes from restartAudio after a bad frame; once the receiver is idle, a
				// sync wave is sent rather than the command itself.
				if (isRecvTimeout()) {
					setDecodeState(STATE_IDLE);
					resendCommand();
				}
			}
		}
	}

	private boolean isReceiverWaiting() {
		return this.receiveThread.getState() == Thread.State.WAITING;
	}

	private boolean isRecvTimeout() {
		// 接收状态为超时并且接收线程处于等待
		boolean timeout = (receiveThread.getRunState() == -1);
		boolean waiting = (this.receiveThread.getState() == Thread.State.WAITING);
		return timeout && waiting;
	}

	/**
	 * Checks length, CRC and, when enabled, the send id. A bad frame calls restartAudio, which
	 * spends one retry, and a good one is copied for waitResult; it returns 0 in every case.
	 */
	public synchronized int onReceiveChecked(byte[] buffer, int len) {
		if (buffer == null || len <= 0) {
			Logger.debug(TAG, "outBuf is null");
			setDecodeState(-3);
			return 0;
		}
		if (len > buffer.length || len > recvBuffer.length) {
			Logger.debug(TAG, "length check false: " + len);
			restartAudio();
			return 0;
		}
		Logger.debug(TAG, "接收到数据: length = " + len + ",data = "+ AudioUtils.toHexString(buffer, len));
		if (!AudioUtils.checkCrc(buffer, len)) {
			Logger.debug(TAG, "crc check false");
			restartAudio();
			return 0;
		}
		if (Constants.CHECK_SEND_ID) {
			if (!AudioUtils.checkSendId(sendId, buffer)) {
				Logger.debug(TAG, "sendId check false");
				restartAudio();
				return 0;
			}
		}
		System.arraycopy(buffer, 0, recvBuffer, 0, len);
		// Leaves out the last two bytes of the frame; a len of 10 gives 8.
		recvLength = len - 2;
		setDecodeState(STATE_RECEIVED);
		return 0;
	}

	/**
	 * Same checks without the send id and without spending retries: an empty frame returns -3, a
	 * bad length or CRC clears recvBuffer and returns -1, and a good frame returns its length
	 * minus two.
	 */
	public synchronized int onReceive(byte[] buffer, int len) {
		if (buffer == null || len <= 0) {
			Logger.debug(TAG, "outBuf is null");
			setDecodeState(-3);
			return -3;
		}
		if (len > buffer.length || len > recvBuffer.length) {
			Logger.debug(TAG, "length check false: " + len);
			Arrays.fill(recvBuffer, (byte) 0);
			recvLength = 0;
			return -1;
		}
		Logger.debug(TAG, "接收到数据: length = " + len+ ",data = " + AudioUtils.toHexString(buffer, len));
		// reset buffer
		if (!AudioUtils.checkCrc(buffer, len)) {
			Logger.debug(TAG, "crc check false");
			Arrays.fill(recvBuffer, (byte) 0);
			recvLength = 0;
			return -1;
		}
		System.arraycopy(buffer, 0, recvBuffer, 0, len);
		recvLength = len - 2;
		setDecodeState(STATE_RECEIVED);
		// 不需要煺掉控制字节
		return recvLength; 
	}

	/**
	 * Spends one retry and asks waitResult for a resend through STATE_RESEND; when no retries
	 * remain, it marks the exchange FAILED.
	 */
	private void restartAudio() {
		resetAudioDevice();
		if (resendCount > 0) {
			Logger.info(TAG, " 剩余重发次数:" + resendCount);
			resendCount--;
			setDecodeState(STATE_RESEND);
		} else {
			setRecvState(STATE_FAILED);
			this.setDecodeState(STATE_IDLE);
			Logger.info(TAG, "通讯失败");
		}
	}

	private void resetAudioDevice() {
		// Runs before the caller decrements resendCount, so the device restarts only after two
		// retries are spent, while holding AudioDevice.recordLock.
		if (resendCount == MAX_RESEND - 2) {
			synchronized (AudioDevice.recordLock) {
				Logger.info(TAG, "重启音频.....");
				try {
					AudioDevice.releaseAll();
					Logger.info(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Logger.info(TAG, "准备启动.....");
					AudioDevice.initAll();
					Logger.info(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queues a sync wave for the current codec and rate, not the stored command, and restarts the
	 * timeout clock.
	 */
	public void resendCommand() {
		if (waveBuilder != null) {
			short[] samples = waveBuilder.buildSyncWave(codecType, sampleRate);
			AudioDevice.timestamp = SystemClock.elapsedRealtime();
			sendThread.enqueue(samples);
		}
	}

	public void resendLast() {
		// Rebuilds the samples from sendBytes only when none are cached.
		if (sendSamples == null) {
			if (waveBuilder != null && sendBytes != null) {
				short[] samples = waveBuilder.buildWave(sendBytes, sampleRate,
						codecType);
				sendSamples = samples;
			}
		}
		if (sendSamples != null) {
			addCmdTask(sendSamples);
		}
	}

	private void addCmdTask(short[] samples) {
		// Resetting the timestamp and decodeState together keeps waitResult from reacting to the
		// old timeout again at once.
		AudioDevice.timestamp = SystemClock.elapsedRealtime();
		Log.d(TAG, "addCmdTask SET setDecodeState 0");
		setDecodeState(STATE_IDLE);
		sendThread.enqueue(samples);
	}
}
