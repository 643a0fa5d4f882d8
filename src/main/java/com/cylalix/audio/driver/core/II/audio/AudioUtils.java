/*
 * Builds and owns the single Player and Recorder used for audio I/O, both created by prepare from
 * a new AudioParams at the requested sample rate. AudioPlayer and AudioRecorder call createTrack
 * and createRecord as factories. These query the platform minimum buffer, write the chosen size
 * back into the params and return null when the device rejects the setup. stop releases the
 * underlying AudioTrack and AudioRecord but keeps the wrappers, and start rebuilds them; before
 * prepare, both return true without doing anything.
 */
package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.util.Constants;
import com.cylalix.audio.driver.core.II.util.Logger;

public class AudioUtils {

    private static String TAG = "AudioUtils";
    /**
     * Assigned from getMinBufferSize before the error check, so it can hold an AudioTrack error
     * code as well as a size.
     */
    private static int mBufInSize = 0;
    /**
     * Constants.bufferCount kilobytes converted to bytes, so 16 becomes 16384. createRecord
     * recomputes it so that later changes to bufferCount apply.
     */
    private static int BUFFER_BYTES = Constants.bufferCount << 10;
    private static Player mAudioTrack = null;
    private static AudioTrack audioTrack = null;
    private static boolean useSystemCall = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    /**
     * Set by markTime and by DovilaApi.uninitAudio.
     */
    public static long startTime;
    private static AudioParams params = null;
    private static Recorder mAudioRecord = null;
    private static AudioRecord audioRecord = null;


    public static void setEnabled(boolean useSystemCall) {
        AudioUtils.useSystemCall = useSystemCall;
    }

    public static boolean isEnabled() {
        return useSystemCall;
    }


    public static int getBufferSize() {
        return mBufInSize;
    }

    static AudioTrack createTrack(AudioParams params) {
        mBufInSize = params.trackMinBufSize =
                AudioTrack.getMinBufferSize(params.sampleRate, params.trackConfig,
                        params.trackFormat);

        if (params.trackMinBufSize == AudioTrack.ERROR
                || params.trackMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
            params.trackMinBufSize = 0;
            return null;
        }

        try {
            audioTrack =
                    new AudioTrack(params.streamType, params.sampleRate, params.trackConfig, params.trackFormat,
                            mBufInSize * Constants.channelCount, params.trackMode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }

        // A track that failed to initialize is released, so callers get either an initialized
        // track or null.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            if(audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }

        return audioTrack;
    }

    public synchronized static Player getPlayer() {
       return mAudioTrack;
    }


    static AudioRecord createRecord(AudioParams params) {
        BUFFER_BYTES = Constants.bufferCount << 10;
        params.recordBufSize =
                AudioRecord.getMinBufferSize(params.recordSampleRate, params.recordConfig, params.recordFormat);

        // Raises a positive platform minimum to BUFFER_BYTES, so 3584 becomes 16384 when
        // bufferCount is 16. Negative error codes skip this and are caught by the next check.
        if (params.recordBufSize > 0 && params.recordBufSize < BUFFER_BYTES) params.recordBufSize = BUFFER_BYTES;

        if ( params.recordBufSize == AudioRecord.ERROR
                || params.recordBufSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }

        try {
            audioRecord = new AudioRecord(params.inputSource, params.recordSampleRate, params.recordConfig,
                    params.recordFormat, params.recordBufSize);
            if( audioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {
                audioRecord.release();
                audioRecord = null;
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }

        return audioRecord;
    }

    public static Recorder getRecorder() {
        return mAudioRecord;
    }

    /**
     * Calls stop first so any previous track and record are released. Creating AudioRecorder
     * already starts recording; startRecording is called again and the loop then spins without
     * sleeping for up to 2000 ms. Returns 1 once recording, -5 on timeout and -6 when anything
     * throws, such as startRecording when the record could not be created.
     */
    public synchronized static int prepare(int sampleRate) {
        Logger.debug(TAG, "AudioUtils prepare " + sampleRate);
        stop();
        params = new AudioParams(sampleRate);

        try {
            mAudioTrack = new AudioPlayer(params);
            mAudioRecord = new AudioRecorder(params);

            mAudioRecord.startRecording();

            long startTime = SystemClock.elapsedRealtime();
            for (; ; ) {
                // Recorder.getState gives the recording state here, or -3 from AudioRecorder when
                // no record exists.
                if (mAudioRecord.getState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
                    return 1;
                }

                /* check for timeout */
                if (SystemClock.elapsedRealtime() - startTime > 2000) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }
    }

    private static Recorder rebuildRecorder() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
        }
        if (params != null) {
            return new AudioRecorder(params);
        } else {
            return null;
        }
    }

    public static void markTime() {
        startTime = SystemClock.elapsedRealtime();
    }


    /**
     * Returns true unless an exception escapes. open builds a track only when none exists, and
     * start builds a record only when none exists.
     */
    public synchronized static boolean start() {
        try {
            if (mAudioTrack != null) {
                mAudioTrack.open();
            }
            if (mAudioRecord != null) {
                mAudioRecord.start();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * close stops and releases the AudioTrack and stop releases the AudioRecord. The wrappers stay
     * so start can rebuild both with the same params.
     */
    public synchronized static boolean stop() {
        try {
            if (mAudioTrack != null) {
                mAudioTrack.close();
            }
            if (mAudioRecord != null) {
                mAudioRecord.stop();
            }
            Logger.debug(TAG, "mAudioTrackAccess:" + mAudioTrack);
            Logger.debug(TAG, "mAudioRecordAccess:" + mAudioRecord);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
