/*
 * Static facade over one DecodeManager session. Each initSDK overload stores the baudrate and
 * sample rate, sets the WaveEncoder frame lengths, creates the session once and calls start; only
 * a start result of 1 marks the API initialized. transCommand and decodeFromFile reach
 * session.transceive only while status is 1; otherwise they return whatever status holds.
 * initAudio and uninitAudio start and stop the AudioUtils playback and record objects and move
 * status between 1 and -4. Most other setters write values straight into AudioConfig and
 * WaveEncoder static fields.
 */
package com.cylalix.audio.driver.core.V;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.common.Log2;
import com.cylalix.audio.driver.core.decode3.DecodeManager;
import com.cylalix.audio.driver.core.decode3.WaveEncoder;
import com.cylalix.audio.driver.core.reflect3.FileUtilsBridge;
import com.cylalix.audio.driver.core.source.AudioSource;

public class DovilaApi {
	private static final String TAG = "DovilaApi";
	// 音频接口状态标识
	private static boolean initialized = false;
	/**
	 * Status checked by transCommand. It is -9 until some start result replaces it, 1 after a
	 * successful start, and -4 after uninitAudio or a failed changeSampleRate. It can also hold
	 * any other value that session.start returned.
	 */
	private static int status = DovilaApi.Audio_Stat_NoInit;
	// 三参数初始化是否已执行
	private static boolean started = false;
	// 读卡器采样率
	private static int sampleRate = 44100;
	// 读卡器波特率配置
	private static int baudrate = 0;
	// 读卡器解码类
	private static DecodeManager session = null;

	/**
	 * 接口:初始化SDK（采样率、波特率、前后导码长度）<br/>
	 * 
	 * @param sampleRate 采样率（44100/22050/11025）
	 * @param len 前后导码长度调整值
	 * @param baudrate 波特率（0/3）
	 */
	public static void initSDK(int sampleRate,int len,int baudrate)
	{
		String message = " call initSDK(" + sampleRate+","+len+", " + baudrate + ") ";
		Log2.info(TAG,message);
		if(!initialized) {
			// started is set before start is attempted and is not cleared in this class. So this
			// overload runs its setup only on its first call; if that start fails, later calls
			// through it only log.
			if(!started) {
				started = true;
				DovilaApi.baudrate = baudrate;
				DovilaApi.sampleRate = sampleRate;
                // The session takes the sample rate when it is first created and is then reused;
                // later rate changes go through session.changeSampleRate.
                if (DovilaApi.session == null) {
                	DovilaApi.session = new DecodeManager(DovilaApi.sampleRate);
                }			
                // Unlike the other overloads, this one derives the frame lengths from len through
                // configureFrames instead of reapplying the stored percentages through
                // applyEncodeLengths.
                configureFrames(len,baudrate);
                status = session.start(baudrate, sampleRate);
                if (status == Audio_Stat_Normal)
                    initialized = true;
				Log2.info(TAG,"init:" + initialized);
			}
	} else {
			if(DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
		}
	}	
	
/**
 * 接口:初始化SDK（波特率、采样率）<br/>
 * 
 * @param sampleRate 采样率（44100/22050/11025）
 * @param baudrate 波特率（0/3）
 */
	public static void initSDK(int baudrate, int sampleRate) {
		String message = " call initSDK(" + baudrate + "," + sampleRate + ") ";
		Log2.info(TAG, message);
        try {
			// A 100 ms pause before setup; an interrupt is only printed and setup continues.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			// Must follow the baudrate assignment above, because setPreLength and setEndLength
			// scale by the stored baudrate field, not by this argument.
			applyEncodeLengths(baudrate);
			DovilaApi.sampleRate = sampleRate;
            	if (DovilaApi.session == null) {
            		DovilaApi.session = new DecodeManager(DovilaApi.sampleRate);
            	}		
            	status = session.start(baudrate, sampleRate);
            	if (status == Audio_Stat_Normal) {
                	initialized = true;
				}
			Log2.info(TAG, "init:" + initialized);
		} else {
			// Once initialized, a differing baudrate and a differing sample rate are each applied
			// on their own, baudrate first.
			if(DovilaApi.baudrate != baudrate){
				changeBaudrate(baudrate);
			}
			if(DovilaApi.sampleRate != sampleRate){
				changeSampleRate(sampleRate);
			}
		}
	}	
	
	public static synchronized boolean changeSampleRate(int newSampleRate) {
		String message = " call changeSampleRate(" + newSampleRate + ")";
		Log2.info(TAG, message);
		// Stopping audio first sets status to -4 when initialized. Only a result of 1 from the
		// session restores status to 1, and audio is not restarted here.
		uninitAudio();
		if (session != null) {
			// The stored rate is updated before the session call, so it keeps the new value even
			// when the change fails.
			DovilaApi.sampleRate = newSampleRate;
			int result = session.changeSampleRate(baudrate, sampleRate);
			if (result == 1) {
				status = Audio_Stat_Normal;
				return true;
			} else {
				status = -4;
				return false;
			}
		}
		return false;
	}	
	
	/**
	 * 接口:初始化SDK（波特率）<br/>
	 * 
	 * @param baudrate 波特率（0/3）
	 */
	public static void initSDK(int baudrate) {
		String message = " call initSDK(" + baudrate + ") ";
		Log2.info(TAG, message);
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			applyEncodeLengths(baudrate);
			if (DovilaApi.session == null) {
				// Uses the stored sampleRate: 44100 by default, or whatever an earlier initSDK or
				// changeSampleRate stored.
				DovilaApi.session = new DecodeManager(sampleRate);
			}
			status = session.start(baudrate, sampleRate);
			if (status == Audio_Stat_Normal) {
				initialized = true;
			}
			Log2.info(TAG, "init:" + initialized);
		} else {
			if(DovilaApi.baudrate != baudrate)
				changeBaudrate(baudrate);
		}
	}

	/**
	 * 接口:设置波形最大幅度<br/>
	 * 
	 * @param fai 幅度值
	 */
	public static void setMaxAmplitude(int fai) {
		Log2.info(TAG, " call setMaxAmplitude(" + fai + ") ");
		// The cast keeps the low 16 bits, so values outside the short range wrap: 40000 becomes
		// -25536 for the high level and 25536 for the low level.
		WaveEncoder.setHighLevel((short) fai);
		WaveEncoder.setLowLevel((short) (-fai));
	}
	/**
	 * 接口:设置指令前缀<br/>
	 * 
	 * @param useAux 前缀开关
	 */
	public static void setCmdPrefix(boolean useAux) {
		Log2.info(TAG, " call setCmdPrefix(" + useAux + ") ");
		AudioConfig.useHeadset = useAux;
	}
	/**
	 * 接口:打开/关闭绝对零位模式<br/>
	 * 
	 * @param isDebug true 打开 false 关闭
	 */
	public static void setAbsZero(boolean isDebug) {
		Log2.info(TAG, " call setAbsZero(" + isDebug + ") ");
		AudioConfig.debug = isDebug;
	}
	/**
	 * 接口:启动/停止波形微调功能<br/>
	 * 
	 * @param wave false:停止微调 true:启动微调
	 */
	public static void fixWave(boolean wave) {
		Log2.info(TAG, " call fixWave(" + wave + ") ");
		AudioConfig.paused = wave;
	}
	/**
	 * 接口:切换限幅功能的门限值<br/>
	 * 
	 * @param threshold 门限值
	 */
	public static void setMinAvailableAmplitude(int threshold) {
		Log2.info(TAG, " call setMinAvailableAmplitude(" + threshold + ") ");
		AudioConfig.connectTimeout = threshold;
	}
	/**
	 * 接口:设置录音缓冲区的最小大小(单位：KB)<br/>
	 * 
	 * @param sizeInKb
	 */
	public static void setInitBufferArgs(int sizeInKb) {
		Log2.info(TAG, " call setInitBufferArgs(" + sizeInKb + ") ");
		// AudioUtils.createRecord shifts this value left by 10 on each call to get the minimum
		// record buffer in bytes, e.g. 4 gives 4096.
		AudioConfig.bufferCount = sizeInKb;
	}
	/**
	 * 接口:切换播放缓冲区相对最小BufferSize的倍数<br/>
	 * 
	 * @param value
	 */
	public static void setInitTrackBufferArgs(int value) {
		Log2.info(TAG, " call setInitTrackBufferArgs(" + value + ") ");
		// AudioUtils.createTrack multiplies the minimum track buffer size by this value when it
		// constructs the AudioTrack.
		AudioConfig.channelCount = value;
	}
	/**
	 * 接口:显示当前库的版本号<br/>
	 * 
	 */
	public static String getSdkVersion() {
		String sdkVersion = "V3.00.00.R3430";
		return sdkVersion;
	}
	/**
	 * 接口:打开/关闭调试模式 <br/>
	 * 
	 * @param isDebug  true 打开调试模式 false 关闭调试模式
	 */
	public static void debugModel(boolean isDebug) {
		AudioConfig.enabled = isDebug;
	}	
	/**
	 * 接口:打开/关闭调试模式 <br/>
	 * 
	 * @param isDebug  true 打开调试模式 false 关闭调试模式
	 * @param isSaveRecId 是否保存录音数据
	 * @param isSavePlayId 是否保存播音数据
	 */
	public static void debugModel(boolean isDebug,boolean isSaveRecId,boolean isSavePlayId) {
		Log2.info(TAG, " call debugModel(" + isDebug + ","+ isSaveRecId + ","+ isSavePlayId +") ");
		AudioConfig.enabled  = isDebug;
		// Both flags select STATE_STOPPED, a single flag selects STATE_RECORDING or STATE_PAUSED,
		// and neither flag leaves currentState unchanged.
		if(isSaveRecId&&isSavePlayId)
		{
			AudioConfig.currentState = AudioConfig.STATE_STOPPED;
		}
		else if(isSaveRecId)
		{
			AudioConfig.currentState = AudioConfig.STATE_RECORDING;
		}
		else if(isSavePlayId)
		{
			AudioConfig.currentState = AudioConfig.STATE_PAUSED;
		}
		
	}	
	/**
	 * 接口:打开/关闭调试模式 <br/>
	 * 
	 * @param isDebug  true 打开调试模式 false 关闭调试模式
	 * @param isSaveRecId 是否保存录音数据
	 * @param isSavePlayId 是否保存播音数据
	 * @param isSaveFileId 是否保存录播音数据到文件
	 * @param path   保存文件路径
	 */
	public static void debugFile(boolean isDebug,boolean isSaveRecId,boolean isSavePlayId,boolean isSaveFileId,String path) {
		// Same flag mapping as debugModel; isSaveFileId is only logged, and path goes to
		// ByteUtils.lastValue.
		Log2.info(TAG, " call debugModel(" + isDebug + ","+ isSaveRecId + ","+ isSavePlayId +"," + isSaveFileId +"," + path +") ");
		AudioConfig.enabled  = isDebug;
		if(isSaveRecId&&isSavePlayId)
		{
			AudioConfig.currentState = AudioConfig.STATE_STOPPED;
		}
		else if(isSaveRecId)
		{
			AudioConfig.currentState = AudioConfig.STATE_RECORDING;
		}
		else if(isSavePlayId)
		{
			AudioConfig.currentState = AudioConfig.STATE_PAUSED;
		}
		ByteUtils.lastValue = path;
	}

	
	/**
	 * 设置前后导码的长度，采用库内部的当前值
	 */
	private static void applyEncodeLengths(int baudrate) {
		Log2.info(TAG, " call setEncodePreLength(" + baudrate + ") ");
		// Reapplies the percentages held in WaveEncoder.highGain and lowGain under the stored
		// baudrate; the argument is only logged.
		setPreLength(WaveEncoder.highGain);
		setEndLength(WaveEncoder.lowGain);
	}

	/**
	 * 接口:启动播音录音功能 <br/>
	 * 
	 */
	public static void initAudio() {
		Log2.info(TAG, " call initAudio()");
		if(initialized){		
			Log2.info(TAG,"Do initSDK!");
			AudioUtils.startAudio();
			// status becomes 1 whenever initialized is true, whatever startAudio returned.
			status = Audio_Stat_Normal;	
			}
	}
	/**
	 * 接口:停止播音录音功能 <br/>
	 * 
	 */
	public static void uninitAudio() {
		Log2.info(TAG, " call uninitAudio()");
		if(initialized){
			Log2.info(TAG,"Do uninitSDK!");
			AudioUtils.stopAudio();
			session.retryLeft = 0;
			// Moves startTime back by readTimeout ms, so elapsedRealtime() minus startTime already
			// equals the configured timeout.
			AudioUtils.startTime = SystemClock.elapsedRealtime()-AudioConfig.readTimeout;
			// With -4, transCommand returns -4 until initAudio or a successful changeSampleRate
			// sets status back to 1.
			status = -4;
		}
	}

	/**
	 * 接口:修改波特率 <br/>
	 * 
	 * @param baudrate
	 *            0/3
	 * @return 修改成功返回true,否则false
	 */
	public static synchronized boolean changeBaudrate(int baudrate) {
		String message = " call changeBaudrate(" + baudrate + ")";
		Log2.info(TAG, message);
		if (session != null) {
			boolean ret = session.changeBaudrate(baudrate, sampleRate);
			if (ret) {
				// Stored before applyEncodeLengths so the preamble and sync lengths are rescaled
				// for the new baudrate; status and initialized are left as they were.
				DovilaApi.baudrate = baudrate;
				applyEncodeLengths(baudrate);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 接口:设置指令超时时间<br/>
	 * 
	 * @param msec
	 *            单位ms
	 */
	public static void setTimeOut(int msec) {
		Log2.info(TAG, " call setTimeOut(" + msec + ")");
		// Also read by uninitAudio to backdate AudioUtils.startTime.
		AudioConfig.readTimeout = msec;
	}
		/**
		 * 接口:设置播音延时接口<br/>
		 * 
		 * @param delay 
		 *            延时值
		 */	
	public static void setPlayDelay(int delay) {
		AudioConfig.retryCount = delay;
	}

	/*
	 * 接口:设置保存数据模式<br/>
	 * 
	 * @param mode
	 *            保存模式
	 */
	public static void setFileSaveMode(int mode) {
		Log2.info(TAG, " call setFileSaveMode(" + mode + ")");
		AudioConfig.currentState = mode;
	}
	
	/*
	 * 接口:注册文件工具类<br/>
	 * 
	 * @param clFileUtils
	 *            待注册的类
	 */
	public static void registerFileUtils(Class clFileUtils) {
		Log2.info(TAG, " call registerFileUtils(" + clFileUtils + ")");
		FileUtilsBridge.register(clFileUtils);
	}
	
	/**
	 * Sets phase, counter and both lengths from len, with counter four times phase. For baudrate 0
	 * and len 20, phase = 184 - 10 + 18 = 192 and counter = 768. For baudrate 3 and len 20,
	 * counter = 735 - 10 + 73 = 798 and phase = 199 after integer division. Other baudrates change
	 * nothing.
	 */
	private static void configureFrames(int len, int baudrate) {
		if (baudrate == 0) {
			WaveEncoder.phase = 184 - len / 2 + 18;
			WaveEncoder.counter = WaveEncoder.phase * 14700 / 3675;
			WaveEncoder.preambleLength = WaveEncoder.phase;
			WaveEncoder.syncLength = 184;
		} else if (baudrate == 3) {
			WaveEncoder.counter = 735 - len / 2 + 73;
			WaveEncoder.phase = WaveEncoder.counter * 3675 / 14700;
			WaveEncoder.preambleLength = WaveEncoder.counter;
			WaveEncoder.syncLength = 735;
		}
	}

	/**
	 * 接口:发送指令接口 <br/>
	 * 
	 * @param cmd
	 *            指令字节流
	 * @param cmdLen
	 *            指令长度
	 * @param response
	 *            回应数组首地址
	 * @return int 应答数据长度或错误码
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] response) {
		Log2.info(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		// backType 0 passes isValidConfig at any of the three accepted sample rates.
		return transCommand(cmd, cmdLen, response, 0, 3000);
	}

	public static int transCommand(byte[] cmd, int cmdLen, byte[] response, int backType) {
		return transCommand(cmd, cmdLen, response, backType, 3000);
	}

	/**
	 * 接口:解析语音文件数据 <br/>
	 * 
	 * @param fileName
	 *            语音文件存放路径
	 * @param response
	 *            数据回应缓存
	 * @return int 应答数据长度或错误码
	 */
	public static int decodeFromFile(String fileName, byte[] response) {
		byte[] cmd = new byte[1];
		// 解析文件时临时关闭指令前缀
		boolean auxOpened = false;
		// useHeadset is cleared for the call and set again only if it was on before, so the
		// caller's setting is kept.
		if(AudioConfig.useHeadset){
			auxOpened = true;
			AudioConfig.useHeadset = false;
		}
		// A single zero byte is sent while AudioSource is in mode 1 with this file open; the mode
		// goes back to 0 afterwards.
		AudioSource.openFile(fileName);
		AudioSource.setMode(1);
		int result = transCommand(cmd, 1, response);
		if(auxOpened){
			AudioConfig.useHeadset = true;
		}
		AudioSource.setMode(0);
		return result;
	}
	
	/**
	 * Synchronized on the class, like changeBaudrate and changeSampleRate, so commands and rate
	 * changes don't overlap.
	 */
	private static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] response, int backType, long timeout) {
		Log2.info(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		if (!isReady()) {
			return status;
		}
		// backType is only checked for validity; the session receives the stored baudrate.
		int tmpBaudrate = baudrate;
		if (!isValidConfig(sampleRate, backType)) {
			// -5 is returned for a backType other than 0 or 3, a stored rate outside 44100, 22050
			// and 11025, or backType 3 at a rate other than 44100.
			return -5;
		}
		Log2.info(TAG,"send->" + ByteUtils.toHex(cmd, cmd.length));
		int result = session.transceive(cmd, cmdLen, response, tmpBaudrate, 3000);
		Log2.info(TAG,"receive->" + ByteUtils.toHex(response, result));
		return result;
	}

	private static boolean isReady() {
        if (status != Audio_Stat_Normal)
            return false;
        return true;
    }

	private static boolean isValidConfig(int sampleRate, int backType) {
		if (backType != 3 && backType != 0) {
			return false;
		}
		if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
			return false;
		}
		if (sampleRate != 44100 && backType == 3) {/* 第二套波特率仅面向44.1KHz */
			return false;
		}
		return true;
	}
	/**
	 * 接口:修改前导码长度 <br/>
	 * 
	 * @param len 占帧长的百分比
	 */
	public static void setPreLength(int len) {
		Log2.info(TAG, " call setPreLength("+len+") ");
		WaveEncoder.highGain = len;
		// len is a percentage of the frame length: with baudrate 0, len 50 gives 50*184/100 = 92;
		// with baudrate 3 it gives 367 after truncation. Any other baudrate only stores highGain.
		if (baudrate == 0) {
			WaveEncoder.preambleLength = len * 184 / 100;
		} else if (baudrate == 3) {
			WaveEncoder.preambleLength = len * 735 / 100;
		}
	}
	/**
	 * 接口:修改后导码长度 <br/>
	 * 
	 * @param len 占帧长的百分比
	 */
	public static void setEndLength(int len) {
		Log2.info(TAG, " call setEndLength("+len+") ");
		WaveEncoder.lowGain = len;
		// Same scaling as setPreLength, applied to syncLength.
		if (baudrate == 0) {
			WaveEncoder.syncLength = len * 184 / 100;
		} else if (baudrate == 3) {
			WaveEncoder.syncLength = len * 735 / 100;
		}
	}

	private final static int Audio_Stat_Normal = 1;
	private final static int Audio_Stat_NoInit = -9;
}
