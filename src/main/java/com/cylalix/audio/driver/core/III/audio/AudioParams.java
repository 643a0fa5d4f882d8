/*
 * Mutable bundle of playback and recording settings that AudioDevice reads when it builds the
 * AudioTrack and AudioRecord. Both rates start equal to the constructor argument, and the
 * factories write their results back into trackFlags and recordBufferSize.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioParams {
    /**
     * Holds a stream type, which is passed as the first AudioTrack constructor argument.
     */
    int audioSource = AudioManager.STREAM_MUSIC;
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int trackMode = AudioTrack.MODE_STREAM;
    /**
     * createTrack overwrites this with the platform minimum buffer size, or with 0 on error.
     */
    int trackFlags = 0;
    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int recordAudioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Set by createRecord to the buffer size in bytes it uses for the recorder.
     */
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
     * channelConfig2 is stored in trackFlags, which the next createTrack call overwrites.
     */
    public void configureTrack(int audioSource,
                               int sampleRateInHz,
                               int channelConfig,
                               int audioFormat,
                               int nChannels,
                               int mode,
                               int channelConfig2) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.trackMode = mode;
        this.trackFlags = channelConfig2;
    }

    /**
     * recordBufferSize set here is replaced by the next createRecord call.
     */
    public void configureRecord(int recordSampleRate,
                                int recordChannelConfig,
                                int recordAudioFormat,
                                int recordAudioSource,
                                int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.recordAudioSource = recordAudioSource;
        this.recordBufferSize =  recordBufferSize;
    }
}
