/*
 * Wraps one platform AudioRecord built by AudioUtils.createRecord from shared AudioParams. The
 * constructor calls init to build and start it, and release nulls it so a later init can rebuild
 * it. All methods synchronize on the wrapper, and read returns -2 while no recorder exists.
 */
package com.cylalix.audio.driver.core.IV.audioio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecordWrapper
  implements AudioRecorder
{
  private AudioRecord recorder = null;
  private AudioParams config;

  public AudioRecordWrapper(AudioParams params)
  {
    this.config = params;
    init();
  }

  /**
   * Returns true without doing anything when a recorder exists. Otherwise it busy-waits up to 2000
   * ms for RECORDSTATE_RECORDING (3); a timeout returns false but keeps the recorder. Any
   * exception, such as startRecording finding no recorder, releases it and returns false.
   */
  @Override
  public synchronized boolean init()
  {
    boolean result = true;
    if (this.recorder == null) {
      this.recorder = AudioUtils.createRecord(this.config);

      try {
        startRecording();
        long prepareTime = SystemClock.elapsedRealtime();
        while (this.recorder.getRecordingState() !=3)
        {
          if (SystemClock.elapsedRealtime() - prepareTime > 2000L) {
            System.out.println("recording resource is occupied.");
            result = false;
            break;
          }
        }
        if (result) {
          System.out.println("\u5f55\u97f3\u8d44\u6e90\u51c6\u5907\u5b8c\u6210");
        }
      } catch (Exception e) {
        e.printStackTrace();
        release();
        result = false;
      }
    }

    return result;
  }

  @Override
  public synchronized boolean release() {
    if (this.recorder != null) {
      try {
        // stop throws IllegalStateException on a recorder that never started; catching it lets the
        // release and nulling still happen.
        this.recorder.stop();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      this.recorder.release();
      this.recorder = null;
    }
    return true;
  }

  @Override
  public synchronized int read(short[] buffer, int offset, int size)
  {
    if (this.recorder != null)
      return this.recorder.read(buffer, offset, size);
    return -2;
  }

  @Override
  public synchronized int getRecordingState()
  {
    if (this.recorder != null) {
      return this.recorder.getRecordingState();
    }
    return -3;
  }

  /**
   * Throws an undeclared checked Exception when there is no recorder or it is STATE_UNINITIALIZED
   * (0), so callers catch Exception.
   */
  @Override
  public synchronized void startRecording() {
    try {
      if ((this.recorder != null) && (this.recorder.getState() != 0))
        this.recorder.startRecording();
      else
        throw new Exception("startRecording failed!");
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
