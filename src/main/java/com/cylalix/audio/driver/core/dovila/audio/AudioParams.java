/*
 * Mutable holder of the playback and recording settings shared by one AudioPlayer and one
 * AudioRecorder. AudioUtils.prepare creates it with a single sample rate. AudioUtils.createTrack
 * and createRecord read its package-private fields and write the computed buffer sizes back.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * 播放与录音参数 <br/>
 */
public class AudioParams {
    int streamType = AudioManager.STREAM_MUSIC;
    
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    
    int mode = AudioTrack.MODE_STREAM;
    /**
     * Stays 0 until createTrack stores the AudioTrack minimum, and is reset to 0 when that call
     * reports an error.
     */
    int bufferSize = 0;
    
    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    
    int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Filled by createRecord with the minimum record size, raised to AudioConfig.bufferCount KB
     * when smaller.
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
     * 修改AudioTrack播放参数<br/>
     * 
     * @param streamType 音频流类型(AudioManager前缀常量)
     * @param sampleRate 音频采样率
     * @param channelConfig 音频声道
     * @param audioFormat 音频编码
     * @param rebuild 未使用
     * @param mode 播放模式(流模式或立即播放模式)
     * @param bufferSize 缓存大小
     */
    public void setPlaybackConfig(int streamType, int sampleRate, int channelConfig, int audioFormat, int rebuild,
            int mode, int bufferSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        // createTrack overwrites bufferSize before it builds the track, so the value set here
        // doesn't reach the AudioTrack.
        this.bufferSize = bufferSize;
    }
    
    public void setRecordConfig(int recordSampleRate, int recordChannelConfig, int recordAudioFormat, int audioSource, int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.audioSource = audioSource;
        // createRecord recomputes recordBufferSize, so this value doesn't reach the AudioRecord.
        this.recordBufferSize = recordBufferSize;
    }
}
