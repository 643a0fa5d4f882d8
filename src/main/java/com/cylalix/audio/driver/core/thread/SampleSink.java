package com.cylalix.audio.driver.core.thread;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.FrameUtils;
import com.cylalix.audio.driver.core.II.util.Logger;

import java.util.LinkedList;

/**
 * Runs one request/response exchange over audio. It encodes a command, hands the samples to the
 * send thread, then polls rxState and txState until a result arrives, resending while retries
 * remain.
 */
public class SampleSink {

	private static final String TAG = "SampleSink";
	
	//通道状态 
	public static final int STATE_TIMEOUT = -1;		//通道超时
	public static final int STATE_ERROR = -3;		//通道错误 
	public static final int STATE_IDLE = 0;			//通道空闲
	public static final int STATE_RECEIVED = 1;		//通道接收成功  
	public static final int STATE_RESEND = 2;		//通道重发
	public static final int STATE_FAILED = 3;		//通道无效
	public static final int STATE_RETRY = 4;		//通道重试

	//最大重试次数
	private static final int MAX_RETRIES = 5;
	
	//剩余重试次数
	public volatile int status = 0;

	//路径状态
	//发送通道状态
	public volatile int txState = STATE_IDLE;
	//接收通道状态
	public volatile int rxState = STATE_IDLE;

	//帧序号
	private static byte sendId = 0x00;
	
	public int counter = 0;
	
	// 解码线程
	private FindThread decodeThread = null;
	// 发送线程
	private SendThread sendThread = new SendThread(this);
	// 接收线程
	private ReceiveThread receiveThread = new ReceiveThread(this);
	// 编码器
	private WaveformCodec encoder = new WaveformCodec();

	// 指令接收buffer
	private byte[] receiveBuffer = new byte[2048];
	
	//发送是否结束
	public boolean ready = true;

	/**
	 * receiveData sets this to the received length minus 2. waitForResponse then subtracts the
	 * frame-number offset.
	 */
	private int receivedLength;
	//应答和重新编码所用的波特率类型
	private int sampleOffset = 0;
	//音频帧数据  
	private short[] encodedSamples = null;
	
	//采样率
	private int sampleRate;
	
	public void setTxState(int txState) {
		this.txState = txState;
	}

	/**
	 * 构造函数
	 * @param sampleRate
	 */
	public SampleSink(int sampleRate) {
		Logger.info(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	//发送
	public int getTxState() {
		return txState;
	}

	//接收
	public synchronized int getRxState() {
		return rxState;
	}
	
	public void setRxState(int rxState) {
		this.rxState = rxState;
	}

	//解码输入队列
	public LinkedList<short[]> sampleQueue = new LinkedList<short[]>();

	/**
	 * 数据通道初始化
	 * baudrate: 波特率
	 * sampleRate: 采样率
	 */
	public int init(int baudrate, int sampleRate) {
		//初始化音频通道
		int retval = AudioUtils.prepare(sampleRate);
		//开启发送线程
		sendThread.start();
		sendThread.refreshTrack();
		//开启接收线程
		receiveThread.start();
		//开启解码线程
		decodeThread = DecoderFactory.createDecoder(sampleRate, baudrate, sampleQueue, this);
		// An unsupported baudrate/sampleRate pair gives null, and then no decoder is started.
		if (decodeThread != null) {
			decodeThread.start();
		} else {
			Logger.debug(TAG, "不支持当前波特率和采样率组合!");
		}
		// Holding this monitor is required for wait. It gives the threads up to three 10 ms waits
		// to reach their wait states, and an interrupt makes the result -4.
		synchronized (this) {
			try {
				if (sendThread.getState() != Thread.State.TIMED_WAITING) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
			} catch (InterruptedException e) {
				retval = -4;
				e.printStackTrace();
			}

		}

		return retval;
	}

	/**
	 * 变速率切换
	 * @param baudrate 波特率
	 * @param sampleRate 采样率
	 * @return 切换是否成功
	 */
	public boolean changeBaudrate(int baudrate, int sampleRate) {
		//设置状态 
		ready = false;
		//设置超时计时
		long startTime = SystemClock.elapsedRealtime();
		
		// Pushes a 300-sample buffer every 100 ms to wake a decoder blocked on the queue, until
		// its thread has terminated. After 3000 ms it returns false with ready still false.
		short[] tmp = new short[300];
		// 将解码器停止
		while (true) {
			synchronized (sampleQueue) {
				sampleQueue.add(tmp);
				sampleQueue.notify();
			}
			if (isDecodeFinished()) {
				break;
			}
			if (SystemClock.elapsedRealtime() - startTime > 3000) {
				Logger.debug(TAG, "waiting to long to changeBaudrate!");
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		//成功切换状态
		ready = true;
		// 创建新的解码器
		FindThread newThread = DecoderFactory.createDecoder(sampleRate, baudrate ,sampleQueue, this);

		// An unsupported combination leaves the old, terminated decoder in place and returns
		// false.
		if ( null != newThread) {
			decodeThread = newThread;
			decodeThread.start();
		} else {
			Logger.debug(TAG,"不支持当前波特率和采样率组合!");
			return false;
		}
		return true;
	}
	
	public int reinit(int baudrate, int sampleRate){
		//初始化
		int res = AudioUtils.prepare(sampleRate);
		// Only when prepare returns 1 are the tracks refreshed and the decoder rebuilt. The method
		// returns prepare's result even if changeBaudrate fails.
		if(res == 1){
			//切换发送音轨采样率  
			if(null != sendThread){
				sendThread.refreshTrack();
			}	
			//切换接收音频采样率  
			if(null != receiveThread){
				if(receiveThread.getReader() != null){
					receiveThread.getReader().initRecorder();
				}
			}
			//设置采样率
			this.sampleRate = sampleRate;
			//等待切换生效  
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//数据通道切换波特率等效果 
			if(changeBaudrate(baudrate,sampleRate)){
				Logger.debug(TAG, "切换采样率成功!");
			}else{
				Logger.debug(TAG, "切换采样率失败!");
			}
		}else{
			Logger.debug(TAG, "切换采样率失败!");
		}
		return res;
	}
	
	//判断异步解码是否结束  
	private boolean isDecodeFinished() {
		// When no decode thread exists, decoding counts as finished.
		return (decodeThread != null ? decodeThread.getState() == Thread.State.TERMINATED : true);
	}

	// 逻辑层接口
	/**
	 * 发送数据指令,并接收response
	 * 
	 * @param command  需要发送的指令
	 * @param length   需要发送指令的长度
	 * @param outBuf   发送后接收返回数据放入outBuf
	 * @param baudRate 发送指令的波特率
	 * @param sampleRate 未使用，编码使用当前采样率
	 * @return outBuf的长度，失败则返回-3
	 */
	public int transceive(byte[] command, int length, byte[] outBuf, int baudRate, int sampleRate) {
		//重置发送接收状态
		setRxState(STATE_IDLE);
		setTxState(STATE_IDLE);
		//设置重试次数
		status = MAX_RETRIES;

		// This local shadows the field. In CRC mode the frame carries sendId, and the first 2
		// reply bytes are skipped when copying to outBuf.
		int sampleOffset = 0;
		byte[] dataBytes = null;
		//CRC校验
		if(Constants.enableFilter){
			dataBytes = FrameUtils.buildFrame(command, length, sendId);
			//crc校验状态下 发送数据会添加帧序号
			sampleOffset = 2;
		}else{
			dataBytes = new byte[length];
			System.arraycopy(command, 0, dataBytes, 0, length);
		}
		//添加校验码  
		byte[] finalMessage = FrameUtils.appendCrc(dataBytes, dataBytes.length);

		byte[] transcommand = finalMessage;
		Logger.debug(TAG, "transceive:" + FrameUtils.toHex(finalMessage, finalMessage.length));
		
		//编码数据  
		encodedSamples = encoder.encode(transcommand, this.sampleRate, baudRate);
		Logger.debug(TAG, " transcommand : resetTime");
		// Timeout counting starts from this moment, and every send resets it.
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		
		FileUtilsReflector.createInstance(length, baudRate);
		
		//发送编码的音频
		sendThread.enqueue(encodedSamples);
		
		return waitForResponse(outBuf, sampleOffset);
	}
	
	//等待返回
	private int waitForResponse(byte[] outBuf, int sampleOffset) {
		// Busy-polls every 10 ms. Only RECEIVED, ERROR and TIMEOUT return, and each of them
		// advances sendId, so the next frame and the sync-byte check use a new number.
		while (true) {
			if (rxState == STATE_IDLE) {
				if(SystemClock.elapsedRealtime() - AudioUtils.startTime > Constants.writeTimeoutMs){
					//发送超时 
					setTxState(STATE_TIMEOUT);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (rxState == STATE_RECEIVED) {
				// Example: a 10-byte reply gives receivedLength 8, then 6 after an offset of 2.
				receivedLength -= (sampleOffset);
				System.arraycopy(receiveBuffer, sampleOffset, outBuf, 0, receivedLength);
				sendId++;
				return receivedLength;
			} else if (rxState == STATE_ERROR) {
				sendId++;
				return -3;
			} else if(rxState == STATE_TIMEOUT){
				synchronized (decodeThread.queue) {
					decodeThread.queue.clear();
				}
				if(isReceiveTimedOut()){
					decodeThread.setState(STATE_TIMEOUT);
					Logger.info(TAG, "Transcommand TimeOut!\r\n*************************************");
				}
				sendId++;
				return -3;
			} else if(rxState == STATE_FAILED){
				// FAILED becomes TIMEOUT, which returns -3, once the receive thread waits in mode
				// -1.
				if(isAckTimeout()){
					setRxState(STATE_TIMEOUT);
				}
			}else if(rxState == STATE_RETRY){
				if(isAckTimeout()){
					setRxState(STATE_IDLE);
				}
			}
			if (getTxState() == STATE_TIMEOUT) {
				// Resends the same samples only in CRC mode while retries remain. RETRY returns to
				// IDLE once the receiver is waiting in mode -1.
				synchronized (this) {
					if(Constants.enableFilter && status > 0){
						//重启音频  
						resetRadio();
						Logger.info(TAG, "通信超时" + "   剩余重发次数:" + status);
						--status;
						//重发 
						sendSamples(encodedSamples);
						setRxState(STATE_RETRY);
					} else{
						setRxState(STATE_FAILED);
						setTxState(STATE_IDLE);
						Logger.info(TAG, "通讯超时");
					}
				}
			} else if (getTxState() == STATE_RESEND) {
				if(isAckTimeout()){
					setTxState(STATE_IDLE);
					sendAck();
				}
			}
		}
	}
	
	private boolean isReceiveTimedOut(){
		boolean bl = false;
		if(receiveThread.getState() == Thread.State.WAITING){
			bl = true;
		}
		return bl;
	}
	
	private boolean isAckTimeout(){
		boolean bl = false;
		if(receiveThread.getMode() == -1 && receiveThread.getState() == Thread.State.WAITING){
			bl = true;
		}
		return bl;
	}

	/**
	 * 接收数据
	 * 
	 * @param outBuf  将接受到的数据写到该目标buffer
	 * @param length  接受数据的长度 
	 * @return 始终返回0
	 */
	public synchronized int receiveData(byte[] outBuf, int length) {
		//防止空指针异常 
		if (null != outBuf && length > 0) {
			StringBuffer input = new StringBuffer();
			input.append(outBuf);
			Logger.debug(TAG, "接收到数据: length = " + length + ",data = " + FrameUtils.toHex(outBuf, length));
			//CRC校验 
			if (!FrameUtils.verifyCrc(outBuf, length)) {
				Logger.debug(TAG, "crc check false");
				retryOrFail();
				return 0;
			} else if (Constants.enableFilter && !FrameUtils.matchesCommand(sendId, outBuf)) {
				Logger.debug(TAG, "sendId check false");
				retryOrFail();
				return 0;
			}
			System.arraycopy(outBuf, 0, receiveBuffer, 0, length);
			// The stored length drops 2 bytes.
			receivedLength = length - 2;
			//设置通道接收状态成功
			setTxState(STATE_RECEIVED);
		} else {
			Logger.debug(TAG, "outBuf is null");
			setTxState(STATE_ERROR);
		}
		return 0;
	}
	
	/**
	 * Each failure consumes one retry and requests a resend through ACK. With none left, the
	 * exchange is marked FAILED.
	 */
	private void retryOrFail(){
		resetRadio();
		if (status > 0) {
			Logger.info(TAG, " 剩余重发次数:" + status);
			--status;
			setTxState(STATE_RESEND);//ACK
		} else {
			setRxState(STATE_FAILED);
			setTxState(STATE_IDLE);
			Logger.info(TAG, "通讯失败");
		}
	}
	
	private void resetRadio(){
		// Retries start at 5 and this runs before the decrement, so audio restarts only on the
		// third retry. Holding recordLock keeps other holders out during the stop/start.
		if(status == 3){
			synchronized (AudioUtils.recordLock) {
				Logger.info(TAG, "重启音频.....");
				try {
					AudioUtils.stop();
					Logger.info(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Logger.info(TAG, "准备启动.....");
					AudioUtils.start();
					Logger.info(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送应答帧
	 */
	public void sendAck() {
		if (encoder != null) {
			// The field sampleOffset is passed as the baud-rate type, and 0 selects 3675 bps. An
			// unsupported combination gives null samples.
			short[] encodedSamples = encoder.createOneSignal(sampleOffset, sampleRate);
			AudioUtils.startTime = SystemClock.elapsedRealtime();
			sendThread.enqueue(encodedSamples);
		}
	}

	private void sendSamples(short[] samples){
		// Resetting startTime and txState restarts the timeout for this send.
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		setTxState(STATE_IDLE);
		//加入到队列中由发送线程处理 
		sendThread.enqueue(samples);
	}
}
