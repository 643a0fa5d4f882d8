/*
 * Holds one shared set of audio objects for the driver. prepare builds an AudioParams for the
 * sample rate, then an AudioTrackOutput and an AudioRecordInput, whose constructors call back into
 * createTrack and createRecord to obtain the platform AudioTrack and AudioRecord. startAll and
 * stopAll open and close both wrappers; DovilaApi uses them to resume and pause the link. The
 * static track and recorder fields keep the last object each factory built, and AudioConfig values
 * size both buffers.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.Log2;

public class AudioDevice {
    private static String TAG = "AudioUtils";
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    private static int minTrackBufferSize = 0;
    /**
     * Recomputed from AudioConfig.RETRY_COUNT on every createRecord call, so the value set at
     * class load matters only before the first call.
     */
    private static int minRecordBufferSize = AudioConfig.RETRY_COUNT << 10;
    private static AudioOutput output = null;
    private static AudioTrack track = null;
    private static boolean opened = false;
    /**
     * Set by markStart and moved back by the receive timeout in DovilaApi.uninitAudio.
     */
    public static long startTime;
    private static AudioParams config = null;
    private static AudioInput input = null;
    private static AudioRecord recorder = null;

    public static void setOpened(boolean opened) {
        AudioDevice.opened = opened;
    }

    public static boolean isOpened(){
        return opened;
    }

    public static int getBufferSize(){
        return minTrackBufferSize;
    }

    static AudioTrack createTrack(AudioParams config) {
        // The platform minimum is kept both here and in config.trackFlags, and getBufferSize
        // reports it; an error code clears trackFlags and no track is built.
        minTrackBufferSize = config.trackFlags = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        if (config.trackFlags == AudioTrack.ERROR || config.trackFlags == AudioTrack.ERROR_BAD_VALUE) {
            config.trackFlags = 0;
            return null;
        }
        try {
            // The buffer is the platform minimum times AudioConfig.CHANNEL_COUNT, e.g. 3528 bytes
            // times 2 gives 7056; audioSource supplies the stream type.
            track = new AudioTrack(config.audioSource,
                    config.sampleRate, config.channelConfig,
                    config.audioFormat,
                    minTrackBufferSize * AudioConfig.CHANNEL_COUNT, config.trackMode);
        } catch (IllegalArgumentException e) {
            track = null;
        }
        // A track that fails to initialize is released and null is returned, so the caller sees no
        // track.
        if (track != null && track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            track = null;
        }
        return track;
    }

    public synchronized static AudioOutput getOutput() {
        return output;
    }

    static AudioRecord createRecord(AudioParams config) {
        //根据sdk请求buffer大小适配bufferSize
        minRecordBufferSize = AudioConfig.RETRY_COUNT << 10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
        // Only a positive platform minimum is raised to the configured floor, e.g. 3584 becomes
        // 8192 when RETRY_COUNT is 8; error codes are negative and reach the check below
        // unchanged.
        if(config.recordBufferSize > 0 && config.recordBufferSize < minRecordBufferSize){
            config.recordBufferSize = minRecordBufferSize;
        }
        if (config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        } else {
            try {
                recorder = new AudioRecord(config.recordAudioSource,
                        config.recordSampleRate,
                        config.recordChannelConfig,
                        config.recordAudioFormat,
                        config.recordBufferSize);
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = null;
                    return null;
                }
            } catch (IllegalArgumentException e) {
                recorder = null;
            }
            return recorder;
        }
    }

    public static AudioInput getInput() {
        return input;
    }

    /**
     * Returns 1 when both wrappers exist and recording has started, and -5 if recording does not
     * reach RECORDSTATE_RECORDING within 2000 ms. Returns -6 on any exception, including
     * startRecording throwing when no recorder could be created.
     */
    public static synchronized int prepare(int sampleRate) {
        Log2.d(TAG, "AudioUtils prepare " + sampleRate);
        config = new AudioParams(sampleRate);
        try {
            output = new AudioTrackOutput(config);
            input = new AudioRecordInput(config);
            // The input constructor has already opened and started the recorder; this starts it
            // again before waiting.
            input.startRecording();
            long mark = SystemClock.elapsedRealtime();
            while (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - mark > 2000) {
                    Log2.d(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
            Log2.d(TAG, "AudioUtils create Track AND Record Objects!");
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log2.e(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }
    }

    private static AudioInput rebuildInput() {
        if (input != null) {
            input.close();
        }
        if (config != null) {
            return new AudioRecordInput(config);
        }
        return null;
    }

    public static void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Opens output before input; each wrapper builds a new native object only when it holds none,
     * and any exception makes the result false.
     */
    public synchronized static boolean startAll() {
        try {
            if (output != null) {
                output.open();
            }
            if (input != null) {
                input.open();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes output and then input; both wrappers release their native objects and accept a second
     * close.
     */
    public synchronized static boolean stopAll() {
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            Log2.d(TAG, "mAudioTrackAccess:" + output);
            Log2.d(TAG, "mAudioRecordAccess:" + input);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
