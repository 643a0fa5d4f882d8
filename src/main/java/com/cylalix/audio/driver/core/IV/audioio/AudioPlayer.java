/*
 * Playback device contract implemented by AudioTrackWrapper; AudioUtils keeps one instance and
 * drives it through init and release.
 */
package com.cylalix.audio.driver.core.IV.audioio;

public abstract interface AudioPlayer
{
  public abstract boolean init();

  public abstract boolean release();

  public abstract int write(short[] buffer, int offset, int size);

  public abstract int getPlayState();

  public abstract int getState();

  public abstract void play();

  public abstract void stop();

  public abstract void flush();
}
