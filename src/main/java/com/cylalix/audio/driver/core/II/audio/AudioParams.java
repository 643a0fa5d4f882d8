/*
 * Holds the settings AudioUtils needs to build an AudioTrack for playback and an AudioRecord for
 * capture. The defaults are 44100 Hz mono 16-bit PCM on the music stream with microphone input.
 * The fields are package-private so AudioUtils reads them directly, and its factory methods write
 * the computed buffer sizes back into trackMinBufSize and recordBufSize.
 */
package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioParams {
    // shared ---------------
    int sampleRate = 44100;
    // playback params
    int streamType = AudioManager.STREAM_MUSIC;
    int trackConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int trackFormat = AudioFormat.ENCODING_PCM_16BIT;
    int trackMode = AudioTrack.MODE_STREAM;
    /**
     * AudioUtils.createTrack overwrites this with the platform minimum, or with 0 when that query
     * fails.
     */
    int trackMinBufSize = 0;

    // record params
    int inputSource = MediaRecorder.AudioSource.MIC;
    int recordSampleRate = 44100;
    int recordConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * AudioUtils.createRecord overwrites this with the platform minimum, raised to at least
     * Constants.bufferCount kilobytes.
     */
    int recordBufSize = 0;

    public int getRecordSampleRate() {
        return this.recordSampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }
    public AudioParams(int sampleRate) {
        this.sampleRate = this.recordSampleRate = sampleRate;
    }


    /**
     * protected Audio产生器的音频类型 CHANNEL_OUT_MONO AudioTrack设置音频类型，多为输出 CHANNEL_OUT_STEREO
     * CHANNEL_IN_MONO AudioRecord设置音频类型，主要为输入 CHANNEL_IN_STEREO CHANNEL_CONFIGURATION_MONO
     * 过时的参数（CHANNEL_CONFIGURATION_DEFAULT -->
     * CHANNEL_IN_DEFAULT）CHANNEL_CONFIGURATION_MONO：单通道，为了提供兼容性CHANNEL_CONFIGURATION_STEREO：立体声，看清楚了，他的意思不是立体声或者鬼畜，就是立体声
     * */
    public void setPlaybackArgs(int streamType, int sampleRateInHz, int track_channelConfig,
                                int audioFormat, int trackMinBufSize, int track_mode, int bufferSizeInBytes) {
        this.streamType = streamType;
        // Changes only the playback rate; recordSampleRate keeps the value from the constructor or
        // setRecordArgs.
        this.sampleRate = sampleRateInHz;
        this.trackConfig = track_channelConfig;
        this.trackFormat = audioFormat;
        this.trackMode = track_mode;
        this.trackMinBufSize = bufferSizeInBytes;
    }

    public void setRecordArgs(int sampleRateInHz, int record_channelConfig, int audioFormat,
                              int audioSource, int bufferSizeInBytes) {
        this.recordSampleRate = sampleRateInHz;
        this.recordConfig = record_channelConfig;
        this.recordFormat = audioFormat;
        this.inputSource = audioSource;
        this.recordBufSize = bufferSizeInBytes;
    }
}
