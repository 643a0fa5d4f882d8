/*
 * Static owner of the single playback and record pair. prepare(sampleRate) builds a new
 * AudioParams, releases any earlier AudioPlayer and AudioRecorder, creates new ones and waits for
 * recording to start. Those wrappers call createTrack and createRecord, which build the Android
 * objects from the shared config and keep the latest results in static fields. startAudio and
 * stopAudio prepare or release the existing wrappers without replacing them, so they act only
 * after prepare has run. startTime is a shared timestamp set by markStartTime and moved back by
 * DovilaApi.uninitAudio.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.common.AudioConfig;
import com.cylalix.audio.driver.core.common.Log2;

/**
 * 封装播放录音的工具类<br/>
 */
public class AudioUtils {

    private static String TAG = "AudioUtils";
    private static int bufferSize = 0;
    /**
     * Taken from bufferCount once, when the class loads; createRecord recomputes it on every call,
     * so later changes apply.
     */
    private static int minRecordBuffer = AudioConfig.bufferCount << 10;
    private static AudioOutput playback = null;
    private static AudioTrack audioTrack = null;
    private static boolean recording = false;
    private static AudioParams config = null;
    private static AudioInput recorder = null;
    private static AudioRecord audioRecord = null;

    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    
    public static void setRecording(boolean recording) {
    	AudioUtils.recording = recording;
    }
    
    public static boolean isRecording() {
    	return AudioUtils.recording;
    }
    public static int getBufferSize() {
    	return bufferSize;
    }
    /**
     * 创建SDK标准Track<br/>
     * 
     * @return
     */
    static AudioTrack createTrack(AudioParams config) {
        // The static bufferSize keeps whatever getMinBufferSize returned, error codes included,
        // while only config.bufferSize is reset to 0 below.
        bufferSize = config.bufferSize = AudioTrack.getMinBufferSize(config.sampleRate,
                config.channelConfig, config.audioFormat);
        if (config.bufferSize == AudioTrack.ERROR || config.bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            config.bufferSize = 0;
            return null;
        }
        try {
            // The track buffer is the minimum times AudioConfig.channelCount: a minimum of 4096
            // bytes with channelCount 2 gives 8192.
            audioTrack = new AudioTrack(config.streamType, config.sampleRate, config.channelConfig,
                    config.audioFormat, bufferSize * AudioConfig.channelCount, config.mode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }
        // A track that was constructed but not initialized is released and null is returned, which
        // AudioPlayer treats as having no track.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }

     /**
     * 获取播放对象<br/>
     * 
     * @return
     */
    public static synchronized AudioOutput getPlayback() {
        return playback;
    }

    /**
     * 创建AudioRecord<br/>
     * 
     * @return
     */
    static AudioRecord createRecord(AudioParams config) {
        // Recomputed from AudioConfig.bufferCount in KB: 8 gives 8192 bytes.
        minRecordBuffer = AudioConfig.bufferCount << 10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig,
                config.recordAudioFormat);
        // Only a positive minimum is raised, so the negative error codes still reach the error
        // check below.
        if (config.recordBufferSize > 0 && config.recordBufferSize < minRecordBuffer) {
            // 录音缓冲区不小于配置的最小值
            config.recordBufferSize = minRecordBuffer;
        }
        if (config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }
        try {
            audioRecord = new AudioRecord(config.audioSource, config.recordSampleRate,
                    config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);
            // An uninitialized record is released and null is returned; an
            // IllegalArgumentException also yields null.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }
        return audioRecord;
    }
    public static AudioInput getRecorder() {
    	return recorder;
    }
    /**
     * Returns 1 once recording is running, -5 if it doesn't start within 2000 ms, and -6 on an
     * exception. The result depends only on the recorder: the player is kept even when its track
     * could not be created.
     */
    public synchronized static int prepare(int sampleRate) {
    	Log2.info(TAG, "AudioUtils prepare " + sampleRate);
    	//使用采样率初始化Config
        config = new AudioParams(sampleRate);
        try{
            if (playback != null) {
                playback.release();
            }
            if (recorder != null) {
                recorder.release();
            }
            playback = new AudioPlayer(config);

            recorder = new AudioRecorder(config);
            // 创建后立即开始录音
            recorder.startRecording();
            long startTime = SystemClock.elapsedRealtime();
            // Busy-waits on the clock; without a recorder getRecordingState gives -3, which is not
            // RECORDSTATE_RECORDING.
            while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            	if (SystemClock.elapsedRealtime() - startTime > 2000) {
            		Log2.info(TAG, "wait for startRecordState too long!");
            		return -5;
            	}
            }
            Log2.info(TAG, "AudioUtils create Track AND Record Objects!");
        }catch(Exception e){
            e.printStackTrace();
            Log2.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }
        return 1;
    }
    
    /**
     * Releases the current recorder and returns a new one built from the last config, or null
     * before prepare has run; the result is not stored in recorder.
     */
    private static AudioInput recreateRecorder() {
    	if (recorder != null) {
			recorder.release();
		}
    	if (config != null) {
    		return new AudioRecorder(config);
		}
    	return null;
    }
    
    public static long startTime;
    public static void markStartTime() {
    	startTime = SystemClock.elapsedRealtime();
    }
    
    /**
     * The prepare results are ignored, so this returns true unless an exception escapes. Each
     * prepare rebuilds its Android object only if release had dropped it.
     */
    public static synchronized boolean startAudio() {
		try {
			if (playback != null)
				playback.prepare();
			if(recorder!=null)
			recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    /**
     * Keeps the wrapper instances, so startAudio can rebuild their Android objects from the same
     * config.
     */
    public static synchronized boolean stopAudio() {
		try {
			if (playback != null)
				playback.release();
			if (recorder != null)
				recorder.release();
			Log2.info(TAG, "mAudioTrackAccess:" + playback);
			Log2.info(TAG, "mAudioRecordAccess:" + recorder);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
