/*
 * Holds the playback and recording settings AudioUtils reads when it creates the AudioTrack and
 * AudioRecord. The constructor gives both sides the same sample rate, and the package-private
 * fields let AudioUtils read and overwrite them.
 */
package com.cylalix.audio.driver.core.IV.audioio;

public class AudioParams
{
  int streamType = 3;
  int sampleRate = 44100;
  int channelConfig = 2;
  int audioFormat = 2;
  int mode = 1;
  /**
   * createTrack overwrites this with the queried minimum track buffer size, or with 0 when that
   * query fails.
   */
  int sessionId = 0;

  int recordSampleRate = 44100;
  int recordChannelConfig = 2;
  int recordAudioFormat = 2;
  int audioSource = 1;
  /**
   * createRecord replaces this with the platform minimum raised to the configured floor.
   */
  int recordBufferSize = 0;

  public AudioParams(int sampleRate) {
    this.sampleRate = sampleRate;
    this.recordSampleRate = sampleRate;
  }

  public int getRecordSampleRate() {
    return this.recordSampleRate;
  }

  public int getSampleRate() {
    return this.sampleRate;
  }

  public void setTrackParams(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode, int sessionId)
  {
    this.streamType = streamType;
    this.sampleRate = sampleRate;
    this.channelConfig = channelConfig;
    this.audioFormat = audioFormat;
    this.mode = mode;
    this.sessionId = sessionId;
  }

  public void setRecordParams(int recordSampleRate, int recordChannelConfig, int recordAudioFormat, int audioSource, int recordBufferSize) {
    this.recordSampleRate = recordSampleRate;
    this.recordChannelConfig = recordChannelConfig;
    this.recordAudioFormat = recordAudioFormat;
    this.audioSource = audioSource;
    this.recordBufferSize = recordBufferSize;
  }
}
