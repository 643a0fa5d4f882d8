/*
 * Wraps one platform AudioTrack built by AudioUtils.createTrack, and the constructor calls init.
 * After release the track is null, and every call returns 0, returns INVALID_STATE (-1) or does
 * nothing until init creates a new track.
 */
package com.cylalix.audio.driver.core.IV.audioio;

import android.media.AudioTrack;

public class AudioTrackWrapper
  implements AudioPlayer
{
  public static final int INVALID_STATE = -1;
  private AudioTrack track = null;
  private AudioParams config;

  public AudioTrackWrapper(AudioParams params)
  {
    this.config = params;
    init();
  }

  /**
   * Returns true whenever it asked createTrack for a track, even if that call returned null, and
   * false when a track already exists.
   */
  @Override
  public synchronized boolean init() {
    boolean result = false;
    if (this.track == null) {
      this.track = AudioUtils.createTrack(this.config);
      result = true;
    }
    return result;
  }

  @Override
  public synchronized boolean release() {
    if (this.track == null) {
      return true;
    }
    if (this.track != null) {
      this.track.stop();
      this.track.release();
      this.track = null;
      return true;
    }

    return false;
  }

  @Override
  public synchronized int write(short[] buffer, int offset, int size)
  {
    // Stays 0 both when no track exists and when the write throws.
    int result = 0;
    try {
      if (this.track != null) {
        result = this.track.write(buffer, offset, size);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public synchronized int getPlayState()
  {
    if (this.track == null) {
      return -1;
    }
    return this.track.getPlayState();
  }

  @Override
  public synchronized int getState()
  {
    if (this.track == null) {
      return -1;
    }
    return this.track.getState();
  }

  @Override
  public synchronized void play() {
    if (this.track != null)
      this.track.play();
  }

  @Override
  public synchronized void stop()
  {
    if (this.track != null)
      this.track.stop();
  }

  @Override
  public synchronized void flush()
  {
    if (this.track != null)
      this.track.flush();
  }
}
