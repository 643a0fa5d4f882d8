/*
 * Static owner of the shared playback and recording objects used by the driver. prepare builds a
 * fresh AudioParams, TrackPlayer and AudioRecorder for a sample rate, and those objects call back
 * into createTrack and createRecord to get their AudioTrack and AudioRecord. stopAudio releases
 * the underlying resources but keeps the player and recorder references, and startAudio asks the
 * same objects to build new ones, so prepare must have run for either call to do anything. Buffer
 * sizes come from AudioConfig.channelCount and AudioConfig.retryCount at the moment each resource
 * is created.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Logger;

/**
 * @description 用于配置和管理音频设备，录音和播放
 *              创建和销毁player和recorder资源，并提供获取接口
 * @class_name  AudioUtils.java
 */
public class AudioUtils {

    private static String TAG = "AudioUtils";
    private static int trackBufferSize = 0;
    /**
     * Recomputed in createRecord on each call, so later changes to retryCount apply to new
     * recorders.
     */
    private static int recordBufferSize = AudioConfig.retryCount << 10;
    private static AudioPlayer trackPlayer = null;
    /**
     * Holds the most recent track built by createTrack; each TrackPlayer also keeps its own
     * reference.
     */
    private static AudioTrack audioTrack = null;
    private static boolean inUse = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    /**
     * Set to the current time by markStart, and set to readTimeout milliseconds before now by
     * DovilaApi.uninitAudio.
     */
    public static long lastTime;

    public static void setInUse(boolean in) {
        inUse = in;
    }

    public static boolean isInUse() {
        return inUse;
    }

    public static int getTrackBufferSize() {
        return trackBufferSize;
    }

    private static AudioParams config = null;
    private static AudioInput recorder = null;

    static AudioTrack createTrack(AudioParams config) {

        //获得构建对象的最小缓冲区大小
        trackBufferSize = AudioTrack.getMinBufferSize(
                config.sampleRate,
                config.channelConfig,
                config.audioFormat);
        // The minimum is recorded in both the static field and config before the error check, so a
        // failure leaves the static field holding the error code and config holding 0.
        config.trackBufferSize = trackBufferSize;

        // 获取最小缓冲区失败时返回空
        if (config.trackBufferSize == AudioTrack.ERROR ||
                config.trackBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            config.trackBufferSize = 0;
            return null;
        }

        try {
            // The requested size is the minimum times AudioConfig.channelCount: a 4000-byte
            // minimum with channelCount 2 asks for 8000 bytes. A rejected argument or an
            // uninitialized track yields null, which leaves the TrackPlayer without a track.
            audioTrack = new AudioTrack(config.streamType,
                    config.sampleRate,
                    config.channelConfig,
                    config.audioFormat,
                    trackBufferSize * AudioConfig.channelCount,
                    config.sessionId);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }

        //如果创建AudioTrack出错返回空 null
        if (audioTrack != null &&
                audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            audioTrack = null;
        }

        return audioTrack;
    }

    public static synchronized AudioPlayer getTrackPlayer() {
        return trackPlayer;
    }

    static AudioRecord createRecord(AudioParams config) {

        // The record buffer is the larger of the platform minimum and this size. With retryCount 4
        // and a smaller minimum, it is 4096 bytes. An error code from the platform is kept for
        // the check below.
        recordBufferSize = AudioConfig.retryCount << 10;

        //获得构建对象的最小缓冲区大小
        config.recordBufferSize = AudioRecord.getMinBufferSize(
                config.recordSampleRate,
                config.recordChannelConfig,
                config.recordAudioFormat);

        // 缓冲区不小于设定长度
        if (config.recordBufferSize > 0 && config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }

        // 如果无法获取缓冲区大小，返回空
        if (config.recordBufferSize == AudioRecord.ERROR ||
                config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }

        try {
            audioRecord = new AudioRecord(config.audioSource,
                    config.recordSampleRate,
                    config.recordChannelConfig,
                    config.recordAudioFormat,
                    config.recordBufferSize);

            //如果创建AudioRecord出错返回空null
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return null;
            }
        } catch (IllegalArgumentException e) {
            // On a rejected argument null is returned; AudioRecorder.startRecording then throws,
            // and its start returns false.
            audioRecord = null;
        }

        return audioRecord;
    }

    private static AudioRecord audioRecord = null;

    public static AudioInput getRecorder(){
        return recorder;
    }

    /**
     * @description 创建音频资源recorder和player并开始录音
     *
     * @param sampleRate
     */
    public synchronized static int prepare(int sampleRate) {
        Logger.debug(TAG, "AudioUtils prepare " + sampleRate);

        // Each call releases the old player and recorder, then replaces the shared config, player
        // and recorder references.
        stopAudio();
        config = new AudioParams(sampleRate);

        try {
            trackPlayer = new TrackPlayer(config);
            recorder = new AudioRecorder(config);
            recorder.startRecording();
            long startTime = SystemClock.elapsedRealtime();
            // The recorder constructor has already started recording, so this waits up to 2000 ms
            // for that state and returns -5 on timeout. If the recorder could not be created,
            // startRecording throws and the catch returns -6; 1 means both objects are ready.
            while (recorder.getState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - startTime > 2000) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
            Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }

    }

    private static AudioInput rebuildRecorder() {
        if (recorder != null) {
            recorder.stop();
        }
        AudioInput rebuild = null;
        if (config != null) {
            rebuild = new AudioRecorder(config);
        }
        return rebuild;
    }

    public static void markStart() {
        lastTime = SystemClock.elapsedRealtime();
    }

    /**
     * Calls create and start on the existing objects, and each of them builds a resource only when
     * it holds none. true is returned even if they fail to build one; only a thrown exception
     * gives false.
     */
    public static synchronized boolean startAudio() {
        try {
            if (trackPlayer != null) {
                trackPlayer.create();
            }
            if (recorder != null) {
                recorder.start();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The player and recorder references are kept, so startAudio can rebuild their resources
     * later.
     */
    public static synchronized boolean stopAudio() {
        try {
            if (trackPlayer != null) {
                trackPlayer.release();
            }
            if (recorder != null) {
                recorder.stop();
            }
            Logger.debug(TAG, "mAudioTrackAccess:" + trackPlayer);
            Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
