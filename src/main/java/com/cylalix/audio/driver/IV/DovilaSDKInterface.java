/*
 * Static bridge between the SDK and the audio-jack card driver: it forwards settings to DovilaApi,
 * caches the current baud and sample rate, and relays commands, stitching segmented replies into
 * one buffer. Loading the class turns logging on and initialises the driver at the high baud and
 * sample rate. Device detection sends a version command, first at the high baud and then at the
 * low one, or at the baud chosen by a saved config, and records the outcome in the shared flags
 * checking and autoCheckPassed. handleHeadSet ties this to plug events: on connect it runs an
 * AutoCheckTask on a one-thread executor and waits for it; on disconnect it stops the executor and
 * releases audio.
 */
package com.cylalix.audio.driver.IV;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.IV.DovilaConfig;
import com.cylalix.audio.config.IV.MobileConfig;
import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.Lombok;

/**
 * 
 * @describe 这是IV卡驱动提供的一些接口，用于SDK与驱动交互通信
 */
public class DovilaSDKInterface {
    
    //是否开启自动配置
    private static boolean autoConfigEnabled = true; 
    //是否开启自动检测
    private static boolean autoCheckEnabled = true;
    //是否检测通过
    protected static boolean autoCheckPassed = false;  
    //当前波特率
    private static int baudrate = 3; 
    //当前采样率
    private static int sampleRate = 44100;  
    //是否正在验证
    private static boolean checking = false; 
    //自动检测线程池
    private static ExecutorService executor = Executors.newFixedThreadPool(1); 
    public static final String TAG = "DovilaSDKInterface";
    private static int reserved = 0;
    //DovilaSDKInterface初始化状态
    private static boolean  sdkReady = false;
    
    //自动检测的Action
    public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    //耳机插入状态的Extra Key
    public static final String HEADSET_PLUG_STATE = "Headset Plug State";
    //Dovila状态的Extra Key
    public static final String DOVILA_STATE = "Dovila State";
    
    /**
     * Returned by transCommand when cmd is null or shorter than 5 bytes.
     */
    public static final int ERR_CMD_NULL = -11;
    /**
     * Returned by transCommand when res is null or shorter than 250 bytes.
     */
    public static final int ERR_RES_NULL = -12;
    /**
     * Returned by transCommand when cmdLEN is not in 1..cmd.length.
     */
    public static final int ERR_CMD_LEN = -13;
    public static final int ERR_CODE_14 = -14;
    public static final int ERR_CODE_15 = -15;
    
    /**
     * applyBaudrate accepts only these two values; the detection logs pair HIGH with 14700 and LOW
     * with 3675.
     */
    public static final int BAUDRATE_LOW = 0;
    public static final int BAUDRATE_HIGH = 3;
    
    /**
     * applySampleRate accepts only these three rates.
     */
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
    
    /**
     * Results of autoCheck3, autoCheckByConfig and verifyResponse; AutoCheckTask maps only
     * RESULT_SUCCESS to true.
     */
    protected static final int RESULT_SKIPPED = 1000;
    protected static final int RESULT_FAILED = 1001;
    protected static final int RESULT_SUCCESS = 1002;
    
    static {
        
        // Logging is switched on first so that the debug lines written by initDovilaSDK are
        // printed.
        setLog(true);
        // Runs once, when the class loads, so the driver is set up before any static method of
        // this class can run.
        initDovilaSDK();
    
    }
    
    /**
     * 
     * @describe 用于透传命令，分包返回的数据依次拷贝到res中
     * @param cmd
     * @param cmdLEN
     * @param res
     * @return 拷贝到res中的数据长度，或错误码
     */
	public static int transCommand(byte[] cmd,int cmdLEN,  byte[]res){
		
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
		
		// Only a minimum length is checked here; the first cmdLEN bytes are the ones sent.
		if (cmd == null || cmd.length < 5){
			
			DovilaLog.logError(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}
		
		// res must hold at least 250 bytes; replies are copied into it and clamped to its length.
		if (res == null || res.length < 250){
			
			DovilaLog.logError(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}
		
		if (cmdLEN <= 0 || cmdLEN > cmd.length){
			
			DovilaLog.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}
        
		// The flag is never set to false, so the loop ends only through one of the returns inside
		// it.
		boolean dataLenIs5 = true;
		int copied = 0;  //已拷贝到res中的长度
		
		while(dataLenIs5){
			
			//声明一个临时的res传递给库
			byte[] api_res = new byte[300];
			
			// Each round gets a fresh 300-byte buffer, so a reply from an earlier round is never
			// left behind in it.
			int byteLen = DovilaApi.transCommand(cmd, cmdLEN, api_res);
			// Goes straight to android Log, so this line is printed even while DovilaLog is
			// disabled.
			Log.d(TAG, "complete Dovila Api transCommand...");
			
			if(byteLen > 0){
			    
                //以0x88 0x81结尾的为分包返回，其前两个字节为剩余数据量
                if(byteLen >= 4 && api_res[byteLen - 2] == (byte) 0X88 && api_res[byteLen - 1] == (byte) 0X81){

                    // The last four bytes are two count bytes and the 0x88 0x81 marker, so only
                    // byteLen - 4 bytes are payload.
                    int trueLen = byteLen - 4;
                    // The two count bytes form a big-endian number: 0x01 0x2C gives 256 | 44 =
                    // 300. The high byte is sign-extended, so a high byte of 0x80 or above yields
                    // a negative count, which matches neither branch below.
                    int remaining = api_res[byteLen - 4] << 8 | api_res[byteLen - 3] & 0xFF;

                    //还有数据，拷贝本包后继续请求
                    if(remaining > 0){
		
                        // A negative value means the payload fits with room to spare; zero or more
                        // means it reaches or passes the end of res.
                        int overflow = copied + trueLen - res.length;
                        
                        if (overflow < 0){
                                            
                            // Example with a 250-byte res: a first packet of 200 bytes gives
                            // overflow -50, is copied whole, and copied becomes 200.
                            System.arraycopy(api_res, 0, res, copied, trueLen);
                            copied += trueLen;
                            
                            //取剩余数据的命令
                            cmd = new byte[5];
		
                            cmdLEN = 5;
                            cmd[0] = (byte)0xF0;
                            cmd[1] = (byte)0x80;
                            cmd[2] = (byte)0x00;
                            cmd[3] = (byte)0x00;
                            // Only the low 8 bits of the count are sent: a count of 300 becomes
                            // 0x2C.
                            cmd[4] = (byte) remaining;
                            
                            continue;  
                        }
                        
                        // Continuing the example, a second packet of 60 bytes gives overflow 10,
                        // so only the 50 bytes left in res are copied and 250 is returned.
                        System.arraycopy(api_res, 0, res, copied, res.length - copied);
                        return res.length;
                                        
                  //最后一包
		          }else if(remaining == 0){
		                
                      // The final packet uses the same fit test as the packets before it.
                      int overflow = copied + trueLen - res.length;

                      if (overflow < 0){                     
                          System.arraycopy(api_res, 0, res, copied, trueLen);
                          // The result is the total payload over all rounds, not just this packet.
                          return trueLen + copied;
                      }
                      
                      System.arraycopy(api_res, 0, res, copied, res.length - copied);
                      return res.length;
                  }
                  
                  // Reached only when the count is negative; the same cmd is sent again in the
                  // next round.
                  continue;

                //非分包返回，直接拷贝
                }else{
                    
                    // A non-segmented reply is copied at the current offset, up to the end of
                    // res, and the total gathered over all rounds is returned.
                    byteLen = Math.min(byteLen, res.length - copied);
                    System.arraycopy(api_res, 0, res, copied, byteLen);
                    
                    return copied + byteLen;
                }
			} //byteLen <= 0
    		else {
    		    // Zero or a negative error code from DovilaApi is passed back unchanged, even when
    		    // earlier packets were already copied into res.
    		    return byteLen;  
    		}
		}
		
		return ERR_CMD_LEN;
	}
	

	/**
	 * 设置波特率
	 * @param next 波特率
	 * @return
	 */
	private static boolean applyBaudrate(int next){
		
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		
		// Values other than BAUDRATE_LOW or BAUDRATE_HIGH are rejected before DovilaApi is called.
		if(next != BAUDRATE_LOW && next != BAUDRATE_HIGH){
			DovilaLog.logError(TAG, "Wrong baudrate.");
			return false;
		}else{
			// The cached baudrate changes only when the driver reports success, so getBaudrate
			// keeps the last accepted value.
			if(DovilaApi.changeBaudrate(next)){
				DovilaLog.logDebug(TAG, "Change baudrate success.");
				baudrate = next;
				return true;
			}	
		}
		
		DovilaLog.logError(TAG, "Change baudrate failed.");
		return false;
	}
	
	/**
	 * 获取当前波特率
	 * @return 当前波特
	 */
	public static int getBaudrate(){
		// Returns the cached value; the driver is not queried.
		return baudrate;
	}
	
	
	/**
	 * 设置采样率
	 * 
	 * @param nextSampleRate 下一次采样率
	 * @return
	 */
	private static boolean applySampleRate(int nextSampleRate){
		
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		
		// Other rates are rejected before DovilaApi is called.
		if(nextSampleRate != SAMPLE_RATE_HIGH && 
		        nextSampleRate != SAMPLE_RATE_MID &&
		        nextSampleRate != SAMPLE_RATE_LOW){
			
			DovilaLog.logError(TAG, "Wrong samplerate.");
			return false;
		}else{
			
			// The cached sampleRate changes only on success.
			if(DovilaApi.changeSampleRate(nextSampleRate) == true){
				DovilaLog.logDebug(TAG, "Change samplerate success.");
				sampleRate = nextSampleRate;
				return true;
			}	
		}
		
		DovilaLog.logError(TAG, "Change samplerate failed.");
		return false;
	}
	
	/**
	 * 获取当前采样率
	 * 
	 * @return 当前采样率
	 */
	public static int getSampleRate(){
		// Returns the cached value, which changes only through applySampleRate, changeSampleRate
		// and initDovilaSDK.
		return sampleRate;
	}
	
	/**
	 * 设置自动加载Config配置文件，默认开启
	 * @param enabled 开启为true ， 关闭为false
	 */
	private static void setAutoConfig(boolean enabled){
		// autoConfig reads this flag and does nothing while it is false.
		if(enabled == true){
			DovilaLog.logDebug(TAG, "openAutoConfig");
			autoConfigEnabled = true;
		}else{
			DovilaLog.logDebug(TAG, "closeAutoConfig");
			autoConfigEnabled = false;
		}
	}
	
	/**
	 * 设置自动设备检测，默认开启
	 * @param enabled 开启为true ， 关闭为false
	 */
	private static void setAutoCheck(boolean enabled){
		// Besides the enable flag, this sets checking to the opposite value: disabling detection
		// leaves checking true.
		if(enabled == true){
			DovilaLog.logDebug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			checking = false;
		}else{
			DovilaLog.logDebug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			checking = true;
		}
	}
	
	/**
	 * 初始化音频
	 * 
	 */
	public static void initAudio(){
		// AutoCheckTask calls uninitAudio and then this before each probe.
		DovilaApi.initAudio();
	}
	
	/**
	 * 释放音频
	 * 
	 */
	public static void uninitAudio(){
		DovilaApi.uninitAudio();
	}
	
	/**
	 * 设置SDK调试信息开关，默认打开
	 * @param enabled 开启为true ， 关闭为false
	 */
	public static void setLog(boolean enabled){
		// One switch drives both the driver's debug output and DovilaLog.
		if(enabled == true){
            DovilaApi.debugModel(true);
            DovilaLog.enable();
        }else{
            DovilaApi.debugModel(false);
            DovilaLog.disable();
        }
	}
	
	
    /******************************---- Private Functions ----*******************************/
	
	/**
	 * 
	 * @describe IV SDK初始化
	 */
	private static void initDovilaSDK(){
		
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		
		// The cached values are set first, so the cache matches what is passed to
		// DovilaApi.initSDK.
		baudrate = BAUDRATE_HIGH;
		sampleRate = SAMPLE_RATE_HIGH;
		
		DovilaApi.initSDK(baudrate , sampleRate);
		// The command prefix starts on; AutoCheckTask turns it off only for the length of its
		// probe.
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);  //文件保存模式
		
		DovilaLog.logDebug(TAG, "initDovilaSDK() finished.");
		// Set only after every call above returns; if one throws, the flag stays false and the
		// class fails to load.
		sdkReady= true ;
		
	}
	
	/**
	 * 自动更新配置文件
	 * @param baudrate
	 * @param context
	 */
	private static void autoConfig(int baudrate , Context context){
		
		// Called by autoCheck3 after each baud switch, with the baud just applied.
		if(autoConfigEnabled == false){
			return;
		}
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		DovilaConfig.autoConfig(baudrate, context);
	}
	
	/**
	 * 自动检测设备，自动切换波特率，保存配置文件
	 * @param context
	 * @return 检测结果
	 */
	static int autoCheck3(Context context){
		
		// When detection is disabled, returns RESULT_SKIPPED without touching checking or
		// autoCheckPassed.
		if(autoCheckEnabled == false){
		    return RESULT_SKIPPED;
		}
		
		DovilaLog.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");
		
		checking = true;
		
		/** 命令 --- GET VERSION 0XC3 **/
		byte[] cmd = new byte[] {(byte)0xF0,(byte)0xC3,(byte)0x00,(byte)0x00,(byte)0x00};
		// The reply buffer is 260 bytes, larger than the 250-byte minimum transCommand asks for.
		byte[] res = new byte[260];
		
		// If the driver refuses the high baud, the probe gives up without trying the low baud.
		if(applyBaudrate(BAUDRATE_HIGH) == false ){
			
			checking = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		}
		
        autoConfig(BAUDRATE_HIGH, context);
        // The timeout is set again after autoConfig and before each probe, so each attempt waits
        // up to 1000 ms.
        DovilaApi.setTimeOut(1000);
        
        // Calls DovilaApi directly, not this class's transCommand, so no argument checks or
        // segment gathering apply here.
        int byteLen = DovilaApi.transCommand(cmd, cmd.length, res);
        
        /**   14700检验通过   **/
        if(byteLen >=2 && res[byteLen - 1] == (byte)0x00 && res[byteLen - 2] == (byte)0x90){
            
            DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
            checking = false;
            autoCheckPassed = true;
            // applyBaudrate has already stored this value; the assignment repeats it.
            baudrate = BAUDRATE_HIGH;
            
            return RESULT_SUCCESS;
        }
		
		
		/** 14700不通过，切换到3675验证  **/
		if(applyBaudrate(BAUDRATE_LOW) == false ){
			checking = false;
			autoCheckPassed = false;
			return RESULT_FAILED;
		}
		
        autoConfig(BAUDRATE_LOW, context);
        DovilaApi.setTimeOut(1000);
        
		int byteLen1 = DovilaApi.transCommand(cmd, cmd.length, res);
		
		/**   3675检验通过   **/
		if(byteLen1 >=2 && res[byteLen1 - 1] == (byte)0x00 && res[byteLen1 - 2] == (byte)0x90){

			DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
			checking = false;
			autoCheckPassed = true;
			baudrate = BAUDRATE_LOW;
			
			return RESULT_SUCCESS;
		} 
		
		// On this path the driver is left at the low baud.
		DovilaLog.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");
		checking = false;
		autoCheckPassed = false;
		
		return RESULT_FAILED;
	}
	
	/**
	 * 根据已保存的配置文件选择波特率后检测设备
	 * @param context
	 * @return 检测结果
	 */
	static int autoCheckByConfig(Context context){
		
		// Unlike autoCheck3, this does no scanning: it probes once at the baud whose saved config
		// exists.
		if(autoCheckEnabled == false){
            return RESULT_SKIPPED;
        }
        
        // Both configs are loaded up front; the high-baud one wins when both exist.
        MobileConfig config1 = DovilaConfig.loadConfig(BAUDRATE_LOW, context);
        MobileConfig config2 = DovilaConfig.loadConfig(BAUDRATE_HIGH, context);
        
        // With no saved config at all, this returns failure without changing checking or
        // autoCheckPassed.
        if( ((config1 == null) && (config2 == null)) ){
            return RESULT_FAILED;
        } else {
            
            //优先使用高速
            if(config2 != null){
                
                if(applyBaudrate(BAUDRATE_HIGH) == false ){
                    checking = false;
                    autoCheckPassed = false;
                    return RESULT_FAILED;
                }
                
                // applyBaudrate has already stored this value.
                baudrate = BAUDRATE_HIGH;
                
            //没有高速，使用低速配置
            } else if(config1 != null){
                
                if(applyBaudrate(BAUDRATE_LOW) == false ){
                    checking = false;
                    autoCheckPassed = false;
                    return RESULT_FAILED;
                }
                
                baudrate = BAUDRATE_LOW;
            }
        }
        
        // checking is set only after the baud switch has succeeded, just before the probe.
        checking = true;
        
        byte[] cmd = new byte[] {(byte)0xF0,(byte)0xC3,(byte)0x00,(byte)0x00,(byte)0x00};
        byte[] res = new byte[260];
        // The 1000 ms timeout stays in force after this method returns; AutoCheckTask resets its
        // own timeout in a finally block.
        DovilaApi.setTimeOut(1000);
        int byteLen = DovilaApi.transCommand(cmd, cmd.length, res);
        
        // Same pass test as autoCheck3: the last two reply bytes must be 0x90 0x00.
        if(byteLen >=2 && res[byteLen - 1] == (byte)0x00 && res[byteLen - 2] == (byte)0x90){
            
            if(baudrate == BAUDRATE_LOW){
                
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
            } else if(baudrate == BAUDRATE_HIGH){
                
                DovilaLog.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
            }
            
            checking = false;
            autoCheckPassed = true;
            return RESULT_SUCCESS;
        }
        
        checking = false;
        autoCheckPassed = false;
        return RESULT_FAILED;
	}

	
	/**
	 * 
	 * @describe 验证返回是否符合要求，成功则更新状态。
	 * @param cmd
	 * @param res
	 * @param successString
	 * @return
	 */
	protected static int verifyResponse (byte[] cmd, byte[] res, String successString){
	   
	    
        // The whole of cmd is sent, and res must be large enough for the reply; unlike
        // transCommand, no length checks are made.
        int byteLen = DovilaApi.transCommand(cmd, cmd.length, res);
        
        //以0x90 0x00结尾表示成功
        if (byteLen >=2 && res[byteLen - 1] == (byte)0x00 && res[byteLen - 2] == (byte)0x90){

            // The caller's message is logged only on success; failure is not logged.
            DovilaLog.logDebug(TAG, successString);
            checking = false;
            autoCheckPassed = true;
            return RESULT_SUCCESS;
        } 
        
        checking = false;
        autoCheckPassed = false;
        
        return RESULT_FAILED;
	}
	
	/**
	 * 耳机插入状态处理
	 * 
	 * @param context
	 * @param connected
	 * @return
	 */
	public static boolean handleHeadSet(Context context, boolean connected){
		
		// Any Throwable escaping the body is rethrown as is, including checked ones.
		try{
			
			DovilaLog.logDebug(TAG, "handleHeadSet to " + connected);
		
			if(connected){
				
				//获取、设置 媒体音量到最大
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// Sets media volume to its maximum; flag 0 means no volume UI is shown.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				DovilaLog.logDebug(TAG, "Set music volumn to max.");
				
				//开始验证
				if(executor.isShutdown()){
					executor = Executors.newFixedThreadPool(1);
				}
				
				// Looper.prepare throws if the thread already has a Looper, hence the check.
				if(Looper.myLooper() == null){
					Looper.prepare();
				}
				
				// get() waits for the result. An interrupted or failed task counts as a failed
				// detection.
				Future<Boolean> future = executor.submit(new AutoCheckTask(context));
				boolean result;
				try{
					// Blocks the calling thread until the task finishes, which takes at least the
					// task's 1500 ms sleep plus the probe.
					result = future.get();
				}catch(Exception e){
					DovilaLog.logError(TAG, "handleHeadSet() check did not complete: " + e);
					result = false;
				}
				if(result){
					DovilaLog.logError(TAG, "handleHeadSet() success.");
					return true;
				}else{
					DovilaLog.logError(TAG, "handleHeadSet() failed.");
					return false;
				}
			}else{
				// shutdownNow interrupts a check that is still running and drops any that are
				// queued.
				executor.shutdownNow();
				DovilaApi.uninitAudio();
			}
			
		}catch(Throwable thr){
			// Anything else thrown here is unchecked and is rethrown unchanged.
			throw Lombok.sneakyThrow(thr);
		}
		// Reached only on disconnect; connect paths return above.
		return true;
	}
	
	/**
	 * 获取IV配置文件版本
	 * @param context
	 * @return IV配置文件版本号
	 */
	public static String getConfigInfo(Context context){
		
		// Delegates entirely to DovilaConfig.
		return DovilaConfig.readConfigVersion(context);
	}
	
	/**
	 * 保存配置文件
	 * @param configInfo
	 * @param baudrate
	 * @param context
	 */
	public static void saveConfig(String configInfo ,int baudrate, Context context){
		// The baudrate argument picks which saved config receives configInfo.
		DovilaConfig.loadConfigFromString(configInfo, baudrate, context);
	}
	
	/**
	 * 设置波特率
	 * @param baudrate的值只能是 BAUDRATE_LOW 和 BAUDRATE_HIGH
	 * @return
	 */
	public static boolean changeBaudrate(int baudrate){
		// Unlike applyBaudrate, this passes any value to DovilaApi; the cache changes only if the
		// driver reports success.
		try {
			if(DovilaApi.changeBaudrate(baudrate)){
				DovilaSDKInterface.baudrate = baudrate;
			}else{
				DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
				return false;
			}
		} catch (Exception e) {
			// An exception is printed and reported as false; the cached baudrate is left as it
			// was.
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success:change baudrate to "+String.valueOf(baudrate));
		return true;
	}

	/**
	 * 设置采样率
	 * @param sampleRate的值只能是 SAMPLE_RATE_HIGH、SAMPLE_RATE_MID和SAMPLE_RATE_LOW
	 * @return
	 */
	public static boolean changeSampleRate(int sampleRate){
		try{
			// No range check either; the cached sampleRate changes only when the driver reports
			// success.
			if(DovilaApi.changeSampleRate(sampleRate)){
				DovilaSDKInterface.sampleRate = sampleRate;
			}else{
				DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
				return false;
			}
		}catch (Exception e) {
			 e.printStackTrace();
			 DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
			 return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success:change samplerate to "+String.valueOf(sampleRate));
		return true;
	}
	/**
	 * 设置执行文件保存功能
	 * @param savePrePcmFile 转换前pcm文件
	 * @param savePrePcmMonoFile 转换前mono pcm文件
	 * @param savePostPcmFile 转换后pcm文件
	 * @param saveWaveFile  转换后wav文件
	 * @param filePath  文件保存的目录
	 */
	public static void debugFile(boolean savePrePcmFile, boolean savePrePcmMonoFile,boolean savePostPcmFile, boolean saveWaveFile, String filePath){
		// Exceptions are printed and swallowed; the caller gets no failure signal.
		try{
			 DovilaApi.debugFile(savePrePcmFile,savePrePcmMonoFile,savePostPcmFile,saveWaveFile,filePath);
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * 开启SDK调试功能
	 * @param debug 开启调试信息的值为true,否则为false
	 */
	public static void debugModel(boolean debug){
		// Unlike setLog, this does not change DovilaLog's switch.
		try{
			DovilaApi.debugModel(debug);
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * 开启SDK调试功能，保存原始pcm和处理后的pcm文件
	 * @param debug 开启调试信息的值为true,否则为false
	 * @param savePrePcmFile 开启保存未处理的音频文件值为true,否则为false
	 * @param saveOPPcmFile 开启保存处理后的音频文件为true,否则为false
	 */
	public static void debugModel(boolean debug, boolean savePrePcmFile,boolean saveOPPcmFile){
		// Exceptions are printed and swallowed.
		try{
			DovilaApi.debugModel(debug, savePrePcmFile, saveOPPcmFile);
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * 设置是否尝试修复wav文件头
	 * @param fixWave 为true就是尝试修复wav文件
	 * @return 成功为true，失败为false
	 */
	public static boolean fixWave(boolean fixWave){
		// false means DovilaApi threw; true means only that it returned.
		try{
			DovilaApi.fixWave(fixWave);
		}catch (Exception e) {
			 e.printStackTrace();
			 return false;
		}
		
		return true;
	}
	
	/**
	 * 获取SDK版本
	 * @return
	 */
	public static String getSdkVersion(){
		// On an exception, falls through and returns an empty string instead of throwing.
		try{
			return DovilaApi.getSdkVersion();
		}catch (Exception e) {
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
		}
		
		return "";
	}
	
	/**
	 * 初始化SDK,设置baudrate和samplerate
	 * @return
	 */
	public static boolean initSDK(int baudrate, int samplerate){
		// Unlike initDovilaSDK, this leaves the cached baudrate and sampleRate unchanged, so the
		// getters may not reflect these arguments.
		try{
			DovilaApi.initSDK(baudrate, samplerate);
		}catch (Exception e) {
				e.printStackTrace();
			 DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
			 return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: InitSDK Success, baudrate = "+String.valueOf(baudrate)+", samplerate = "+String.valueOf(samplerate));
		return true;
	}
	
	/**
	 * 注册写文件工具
	 * @param c
	 * @return
	 */
	public static boolean registerFileUtils(Class<?> c){
		try{
			// The class is passed to DovilaApi as it is; its use is not visible here.
			DovilaApi.registerFileUtils(c);
		}catch (Exception e) {
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
			return false; 
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: RegisterFileUtils Success");
		
		return true;
	}
	
	/**
	 * 清除头尾两段绝对零部分
	 * @param absoluteZero
	 */
	public static void setAbsZero(boolean absoluteZero){
		try{
			// Exceptions are printed and swallowed.
			DovilaApi.setAbsZero(absoluteZero);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 给SDK指令设置命令前缀
	 * @param isSet 该字段为true时，则给SDK指令设置前缀，否则，不设。
	 * @return
	 */
	public static boolean setCmdPrefix(boolean isSet){
		try{
			// AutoCheckTask changes this setting during its probe and sets it back to true
			// afterwards.
			DovilaApi.setCmdPrefix(isSet);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: Set CmdPrefix to "+String.valueOf(isSet));
		return true;
	}
	
	/**
	 * 设置文件保存的方式
	 * @param fileMode 文件保存模式
	 * @return
	 */
	public static boolean setFileSaveMode(int fileMode){
		try{
			// initDovilaSDK sets mode 0 when the class loads.
			DovilaApi.setFileSaveMode(fileMode);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set FileSaveMode to "+String.valueOf(fileMode));
		return true;
	}
	
	/**
	 * 自定义放音缓冲区大小，并重新初始化音频
	 * @param trackSize 放音缓冲区大小
	 * @return
	 */
	public static boolean setAudioTrackBuffer(int trackSize){
		// The size is set before audio is released and re-initialised; if any step throws, the
		// later steps are skipped.
		try{
			DovilaApi.setInitTrackBufferArgs(trackSize);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set AudioTrackBuffer to "+String.valueOf(trackSize));
		return true;
	}
	
	/**
	 * 自定义录音缓冲区大小，并重新初始化音频
	 * @param recordSize 录音缓冲区大小
	 * @return
	 */
	public static boolean setAudioRecordBuffer(int recordSize){
		try{
			// Same order as setAudioTrackBuffer: store the size, then re-initialise audio.
			DovilaApi.setInitBufferArgs(recordSize);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set AudioRecordBuffer to "+String.valueOf(recordSize));
		return true;
	}
	
	/**
	 * 设置PreLength
	 * @param preLength
	 * @return 成功为true，失败为false。
	 */
	public static boolean setPreLength(int preLength){
		try{
			// Forwarded unchecked; any range rules are the driver's.
			DovilaApi.setPreLength(preLength);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set setPreLength to "+String.valueOf(preLength));
		return true;
	}
	
	/**
	 * 设置EndLength
	 * @param endLength
	 * @return
	 */
	public static boolean setEndLength(int endLength){
		try{
			// Forwarded unchecked, like setPreLength.
			DovilaApi.setEndLength(endLength);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set setEndLength to "+String.valueOf(endLength));
		return true;
	}
	
	/**
	 * 设置放音延时
	 * @param playDelay
	 */
	public static boolean setPlayDelay(int playDelay){
		try{
			// Exceptions are printed, logged and reported as false.
			DovilaApi.setPlayDelay(playDelay);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set PlayDelay to "+String.valueOf(playDelay));
		return true;
	}
	
	/**
	 * 设置最高振幅
	 * 
	 * @param maxAmp
	 * 
	 * @return
	 */
	public static boolean setMaxAmplitude(int maxAmp){
		try{
			// Forwarded unchecked.
			DovilaApi.setMaxAmplitude(maxAmp);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set MaxAmplitude to "+String.valueOf(maxAmp));
		return true;
	}
	
	/**
	 * 设置最小可用振幅
	 * 
	 * @param minAvAmp
	 * @return
	 */
	public static boolean setMinAvailableAmplitude(int minAvAmp){
		try{
			// Forwarded unchecked.
			DovilaApi.setMinAvailableAmplitude(minAvAmp);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set MinAvailableAmplitude to "+String.valueOf(minAvAmp));
		return true;
	}
	
	/**
	 * 设置超时时间
	 * @param time 通信超时时间
	 * @return
	 */
	public static boolean setTimeOut(int time){
		try{
			// autoCheck3, autoCheckByConfig and AutoCheckTask also set the timeout, so a value set
			// here can be overwritten by a later detection.
			DovilaApi.setTimeOut(time);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: set Timeout to "+String.valueOf(time));
		return true;
	}
	
	/**
	 * 设置录音缓冲区大小。
	 * @param bufferSize 录音缓冲区大小
	 * @return
	 */
	public static boolean setInitBufferArgs(int bufferSize){
		try{
			// Only stores the size; unlike setAudioRecordBuffer, audio is not re-initialised.
			DovilaApi.setInitBufferArgs(bufferSize);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: setInitBuffer ");
		return true;
	}
	
	/**
	 * 设置放音缓冲区大小。
	 * @param trackBufferSize 放音缓冲区大小
	 * @return
	 */
	public static boolean setInitTrackBufferArgs(int trackBufferSize ){
		try{
			// Only stores the size; unlike setAudioTrackBuffer, audio is not re-initialised.
			DovilaApi.setInitTrackBufferArgs(trackBufferSize);
		}catch(Exception e){
			e.printStackTrace();
			DovilaLog.logError("DovilaSDKInterface", "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
			return false;
		}
		DovilaLog.logVerbose("DovilaSDKInterface", "Success: setInitTrackBuffer ");
		return true;
	}
	
}
