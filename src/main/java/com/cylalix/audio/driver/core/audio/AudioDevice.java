/*
 * Static holder for one shared playback output and one recording input. prepare builds an
 * AudioConfig for a sample rate and wraps it in AudioTrackOutput and AudioRecordInput, whose
 * constructors call back into createTrack and createRecord. prepare then starts recording and
 * waits up to 2000 ms for the recording state. initAll and releaseAll re-prepare or release both
 * wrappers. The public entry points are synchronized on the class, so these steps do not
 * interleave with each other.
 */
package com.cylalix.audio.driver.core.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.util.Constants;
import com.cylalix.audio.driver.core.util.Logger;

public class AudioDevice
{
    private static String TAG;
    private static int bufferSize;
    private static int recordBufferSize;
    /**
     * Replaced on every prepare call. getTrackOutput and getRecordInput return null until the
     * first prepare.
     */
    private static AudioOutput trackOutput;
    /**
     * track and record only mirror the object created most recently. Each wrapper keeps its own
     * reference.
     */
    private static AudioTrack track;
    private static boolean enabled;
    public static Object trackLock;
    public static Object recordLock;
    /**
     * Set only by markTimestamp, to milliseconds since boot.
     */
    public static long timestamp;
    private static AudioConfig config;
    private static AudioInput recordInput;
    private static AudioRecord record;
    
    static {
        AudioDevice.TAG = "AudioDevice";
        AudioDevice.bufferSize = 0;
        // MAX_RETRY << 10 equals MAX_RETRY * 1024 and serves as the minimum record buffer.
        AudioDevice.recordBufferSize = Constants.MAX_RETRY << 10;
        AudioDevice.trackOutput = null;
        AudioDevice.track = null;
        AudioDevice.enabled = false;
        AudioDevice.trackLock = new Object();
        AudioDevice.recordLock = new Object();
        AudioDevice.timestamp = 0L;
        AudioDevice.config = null;
        AudioDevice.recordInput = null;
        AudioDevice.record = null;
    }
    
    public static void setEnabled(final boolean input) {
        AudioDevice.enabled = input;
    }
    
    public static boolean getEnabled() {
        return AudioDevice.enabled;
    }
    
    public static int getBufferSize() {
        return AudioDevice.bufferSize;
    }
    
    static AudioTrack createTrack(final AudioConfig config) {
        // getMinBufferSize returns -1 (ERROR) or -2 (ERROR_BAD_VALUE) when the parameters are
        // unsupported. Only other values go on to build a track.
        bufferSize = (config.trackBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat));
        if (config.trackBufferSize != -1 && config.trackBufferSize != -2) {
            try {
                // The track buffer is the queried minimum times Constants.CHANNELS.
                AudioDevice.track = new AudioTrack(config.streamType, 
                									config.sampleRate, 
                									config.channelConfig, 
                									config.audioFormat,
                									AudioDevice.bufferSize * Constants.CHANNELS, 
                									config.mode);
            }
            catch (IllegalArgumentException e) {
                AudioDevice.track = null;
            }
            // State 1 is AudioTrack.STATE_INITIALIZED. Any other state releases the native object
            // and yields null.
            if (AudioDevice.track == null || AudioDevice.track.getState() != 1) {
                if (AudioDevice.track != null) {
                    AudioDevice.track.release();
                }
                AudioDevice.track = null;
            }
            return AudioDevice.track;
        }
        // On an error code, trackBufferSize is reset to 0 instead of keeping the negative value.
        config.trackBufferSize = 0;
        return null;
    }
    
    public static synchronized AudioOutput getTrackOutput() {
        return AudioDevice.trackOutput;
    }
    
    static AudioRecord createRecord(final AudioConfig config) {
        AudioDevice.recordBufferSize = Constants.MAX_RETRY << 10;
        // The floor applies after the error check. For example, with MAX_RETRY 4 the floor is
        // 4096, so a platform minimum of 3528 becomes 4096.
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
        if (config.recordBufferSize == -1 || config.recordBufferSize == -2) {
            return null;
        }
        if (config.recordBufferSize < AudioDevice.recordBufferSize) {
            config.recordBufferSize = AudioDevice.recordBufferSize;
        }
        try {
            AudioDevice.record = new AudioRecord(config.audioSource, 
            									config.recordSampleRate, 
            									config.recordChannelConfig, 
            									config.recordAudioFormat,
            									config.recordBufferSize);
            // State 1 is AudioRecord.STATE_INITIALIZED. An uninitialized record is released at
            // once so the microphone is not left held.
            if (AudioDevice.record.getState() != 1) {
                AudioDevice.record.release();
                AudioDevice.record = null;
                return null;
            }
        }
        catch (IllegalArgumentException e) {
            AudioDevice.record = null;
        }
        return AudioDevice.record;
    }
    
    public static AudioInput getRecordInput() {
        return AudioDevice.recordInput;
    }
    
    /**
     * Returns 1 once recording is running, -5 after 2000 ms without the recording state, and -6 on
     * any exception. If no AudioRecord could be made, startRecording throws, which yields -6.
     */
    public static synchronized int prepare(final int samplereate) {
        Logger.debug(AudioDevice.TAG, "AudioDevice prepare " + samplereate);
        AudioDevice.config = new AudioConfig(samplereate);
        try {
            AudioDevice.trackOutput = new AudioTrackOutput(AudioDevice.config);
            AudioDevice.recordInput = new AudioRecordInput(AudioDevice.config);
            // AudioRecordInput's constructor has already started recording, so this call starts it
            // a second time.
            AudioDevice.recordInput.startRecording();
            final long startRecordTime = SystemClock.elapsedRealtime();
            // A busy loop that does not sleep, so it uses a CPU core for up to 2000 ms while
            // holding the class lock.
            while (AudioDevice.recordInput.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - startRecordTime <= 2000L) {
                    continue;
                }
                Logger.debug(AudioDevice.TAG, "wait for startRecordState too long!");
                return -5;
            }
            Logger.debug(AudioDevice.TAG, "AudioDevice create Track AND Record Objects!");
            return 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(AudioDevice.TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplereate);
            return -6;
        }
    }
    
    /**
     * Releases the current input and returns a new AudioRecordInput built from the last config, or
     * null if prepare never ran. The result is not stored in recordInput, so the caller must keep
     * it.
     */
    private static AudioInput resetRecordInput() {
        if (AudioDevice.recordInput != null) {
            AudioDevice.recordInput.release();
        }
        if (AudioDevice.config != null) {
            return new AudioRecordInput(AudioDevice.config);
        }
        return null;
    }
    
    public static void markTimestamp() {
        timestamp = SystemClock.elapsedRealtime();
    }
    
    /**
     * Each wrapper's prepare only creates a device when it has none. It returns false only if one
     * of them throws.
     */
    public static synchronized boolean initAll() {
        try {
            if (AudioDevice.trackOutput != null) {
                AudioDevice.trackOutput.prepare();
            }
            if (AudioDevice.recordInput != null) {
                AudioDevice.recordInput.prepare();
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Releases both devices but keeps the wrapper objects, so a later initAll can rebuild them
     * from the same config.
     */
    public static synchronized boolean releaseAll() {
        try {
            if (AudioDevice.trackOutput != null) {
                AudioDevice.trackOutput.release();
            }
            if (AudioDevice.recordInput != null) {
                AudioDevice.recordInput.release();
            }
            Logger.debug(AudioDevice.TAG, "mAudioTrackAccess:" + AudioDevice.trackOutput);
            Logger.debug(AudioDevice.TAG, "mAudioRecordAccess:" + AudioDevice.recordInput);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
