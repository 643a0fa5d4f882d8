/*
 * Plain holder of the playback and recording settings that AudioUtils reads when it builds
 * AudioTrack and AudioRecord objects. The constructor sets both sample rates to the same value,
 * and each setter overwrites either the track group or the record group. createTrack and
 * createRecord write their buffer sizes back into trackBufferSize and recordBufferSize.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * @description 音频流参数配置类，主要用来创建播放器和录音器时的参数
 * @class_name  AudioParams.java
 */
public class AudioParams {

    // common audio config
    int streamType = AudioManager.STREAM_MUSIC;
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * createTrack passes this as the last AudioTrack constructor argument; setTrackParams stores
     * its audioSession argument here.
     */
    int sessionId = AudioTrack.MODE_STREAM;
    /**
     * Zero until createTrack stores the platform minimum here, or resets it to 0 when that lookup
     * fails.
     */
    int trackBufferSize = 0;

    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int audioSource = MediaRecorder.AudioSource.MIC;
    int recordBufferSize = 0;

    public AudioParams(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * @description 设备配置函数，用于配置播放部件参数
     */
    public void setTrackParams(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int audioSession, int trackBufferSize) {
        this.streamType = streamType; // int streamType
        this.sampleRate = sampleRate; // int sampleRateInHz
        this.channelConfig = channelConfig; // int channelConfig
        this.audioFormat = audioFormat; // int audioFormat
        this.sessionId = audioSession;
        this.trackBufferSize = trackBufferSize;
    }

    public void setRecordParams(int sampleRate, int channelConfig, int audioFormat, int audioSource, int bufferSize) {
        this.recordSampleRate = sampleRate;
        this.recordChannelConfig = channelConfig;
        this.recordAudioFormat = audioFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = bufferSize;
    }

}
