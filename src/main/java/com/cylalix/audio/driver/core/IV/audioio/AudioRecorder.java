/*
 * Recording device contract implemented by AudioRecordWrapper; AudioUtils holds one instance,
 * starts it and releases it.
 */
package com.cylalix.audio.driver.core.IV.audioio;

public abstract interface AudioRecorder
{
  public abstract boolean init();

  public abstract boolean release();

  public abstract int read(short[] buffer, int offset, int size);

  public abstract int getRecordingState();

  public abstract void startRecording();
}
