/*
 * Keeps one process-wide playback wrapper, one recording wrapper and the AudioParams they share.
 * prepare must run first: it builds fresh params for a sample rate, releases old devices, creates
 * both wrappers and waits for recording to start. startDevices and stopDevices then rebuild and
 * release the platform objects inside the same wrappers. createTrack and createRecord are the
 * factories those wrappers call.
 */
package com.cylalix.audio.driver.core.IV.audioio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Log2;

public class AudioUtils
{
  private static String TAG = "AudioUtils";
  private static int minBufferSize = 0;
  /**
   * Record-buffer floor in bytes, where a bufferCount of 4 gives 4096; createRecord recomputes it
   * from Config each time.
   */
  private static int recordBufferSize = Config.bufferCount << 10;

  private static AudioPlayer trackDevice = null;
  private static AudioTrack audioTrack = null;
  private static boolean started = false;
  public static Object trackLock = new Object();
  public static Object recordLock = new Object();

  private static AudioParams audioConfig = null;
  private static AudioRecorder recordDevice = null;
  private static AudioRecord audioRecord = null;

  public static void setStarted(boolean value)
  {
    started = value;
  }

  public static boolean isStarted() {
    return started;
  }

  public static int getMinBufferSize() {
    return minBufferSize;
  }

  static AudioTrack createTrack(AudioParams params)
  {
    // -1 and -2 are AudioTrack.ERROR and ERROR_BAD_VALUE; on either, sessionId is reset to 0 and
    // null is returned.
    minBufferSize = AudioTrack.getMinBufferSize(params.sampleRate, params.channelConfig, params.audioFormat);
    params.sessionId = minBufferSize;
    if ((params.sessionId == -1) || (params.sessionId == -2)) {
      params.sessionId = 0;
      return null;
    }
    try {
      // The buffer size is the platform minimum times Config.channelCount, so 3528 * 2 = 7056
      // bytes. A track that is not in STATE_INITIALIZED (1) is released and null is returned.
      audioTrack = new AudioTrack(params.streamType, params.sampleRate, params.channelConfig, params.audioFormat, minBufferSize * Config.channelCount, params.mode);
    }
    catch (IllegalArgumentException e)
    {
      audioTrack = null;
    }
    if ((audioTrack != null) && (audioTrack.getState() != 1))
    {
      audioTrack.release();
      audioTrack = null;
    }

    return audioTrack;
  }

  public static synchronized AudioPlayer getTrackDevice()
  {
    return trackDevice;
  }

  static AudioRecord createRecord(AudioParams params)
  {
    recordBufferSize = Config.bufferCount << 10;
    params.recordBufferSize = AudioRecord.getMinBufferSize(params.recordSampleRate, params.recordChannelConfig, params.recordAudioFormat);
    // Only a positive minimum is raised to the floor: 3584 becomes 8192 when bufferCount is 8, and
    // 10000 stays. Error codes -1 and -2 pass through unchanged and make the method return null.
    if ((params.recordBufferSize > 0) && (params.recordBufferSize < recordBufferSize)) {
      params.recordBufferSize = recordBufferSize;
    }
    if ((params.recordBufferSize == -1) || (params.recordBufferSize == -2)) {
      return null;
    }
    try {
      audioRecord = new AudioRecord(params.audioSource, params.recordSampleRate, params.recordChannelConfig, params.recordAudioFormat, params.recordBufferSize);

      if (audioRecord.getState() != 1)
      {
        audioRecord.release();
        audioRecord = null;
        return null;
      }
    }
    catch (IllegalArgumentException e) {
      audioRecord = null;
    }
    return audioRecord;
  }

  public static AudioRecorder getRecordDevice()
  {
    return recordDevice;
  }

  public static long lastTickTime;

  /**
   * Returns 1 when recording reaches state 3 within 2000 ms, -5 on that timeout, and -6 on any
   * exception, such as startRecording throwing because createRecord returned null.
   */
  public synchronized static int prepare(int sampleRate) {
    Log2.debug(TAG, "AudioUtils prepare " + sampleRate);

    audioConfig = new AudioParams(sampleRate);
    try
    {
      // Old devices are released before replacement so the previous platform recorder is freed
      // before a new one opens.
      if (trackDevice != null) {
        trackDevice.release();
      }
      if (recordDevice != null) {
        recordDevice.release();
      }
      trackDevice = new AudioTrackWrapper(audioConfig);
      recordDevice = new AudioRecordWrapper(audioConfig);
      recordDevice.startRecording();
      long beginWaitSate = SystemClock.elapsedRealtime();
      while (recordDevice.getRecordingState() != 3)
      {
        if (SystemClock.elapsedRealtime() - beginWaitSate > 2000L) {
          Log2.debug(TAG, "wait for startRecordState too long!");
          return -5;
        }
      }

      Log2.debug(TAG, "AudioUtils create Track AND Record Objects!");
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      Log2.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
    }

    return -6;
  }

  /**
   * Releases the current recorder and returns a new wrapper built from the last prepare's params,
   * or null before prepare; the result is not stored in recordDevice.
   */
  private static AudioRecorder rebuildRecorder()
  {
    if (recordDevice != null) {
      recordDevice.release();
    }
    if (audioConfig != null) {
      return new AudioRecordWrapper(audioConfig);
    }
    return null;
  }

  public static void markTick()
  {
    lastTickTime = SystemClock.elapsedRealtime();
  }

  public synchronized static boolean startDevices()
  {
    try {
      // init rebuilds a platform object only if stopDevices released it. A false result from init
      // still yields true here; only an exception gives false.
      if (trackDevice != null) {
        trackDevice.init();
      }
      if (recordDevice != null) {
        recordDevice.init();
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public synchronized static boolean stopDevices()
  {
    try {
      // The wrappers stay referenced after release so startDevices can rebuild them.
      if (trackDevice != null) {
        trackDevice.release();
      }
      if (recordDevice != null) {
        recordDevice.release();
      }
      Log2.debug(TAG, "mAudioTrackAccess:" + trackDevice);
      Log2.debug(TAG, "mAudioRecordAccess:" + recordDevice);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
