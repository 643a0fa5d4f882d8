/*
 * Holds the playback and recording parameters that AudioDevice reads directly when it builds an
 * AudioTrack and an AudioRecord. It starts from stereo-less defaults at 44100 Hz, 16-bit PCM, the
 * music stream, streaming mode and the microphone source. The constructor then swaps in one sample
 * rate for both directions. The two buffer sizes are outputs that AudioDevice writes back after
 * querying the platform minimum.
 */
package com.cylalix.audio.driver.core.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
	/**
	 * These fields are package-private so that AudioDevice, in the same package, can read and
	 * overwrite them without accessors.
	 */
	int streamType;
	int sampleRate;
	int channelConfig;
	int audioFormat;
	int mode;
	/**
	 * Filled by AudioDevice.createTrack with the minimum buffer size, or 0 on an error code.
	 */
	int trackBufferSize;
	int recordSampleRate;
	int recordChannelConfig;
	int recordAudioFormat;
	int audioSource;
	/**
	 * Filled by AudioDevice.createRecord and raised to the MAX_RETRY * 1024 floor.
	 */
	int recordBufferSize;

	{
		// The instance initializer runs before the constructor body, so these defaults stay in
		// place except the two rates the constructor overwrites.
		this.streamType = AudioManager.STREAM_MUSIC;
		this.sampleRate = 44100;
		this.channelConfig = 2;
		this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		this.mode = AudioTrack.MODE_STREAM;
		this.trackBufferSize = 0;
		this.recordSampleRate = 44100;
		this.recordChannelConfig = 2;
		this.recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		this.audioSource = MediaRecorder.AudioSource.MIC;
		this.recordBufferSize = 0;
	}

	/**
	 * One rate serves both directions. For example, AudioConfig(48000) sets sampleRate and
	 * recordSampleRate to 48000 and leaves the other fields at their defaults.
	 */
	public AudioConfig(final int samplerates) {
		this.sampleRate = samplerates;
		this.recordSampleRate = samplerates;
	}

	public int getRecordSampleRate() {
		return this.recordSampleRate;
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * nChannels is not stored. The trackBufferSize passed in here is replaced by
	 * AudioDevice.createTrack with the queried minimum.
	 */
	public void setTrackParams(final int streamType, final int sampleRate,
			final int channelConfig, final int audioFormat,
			final int nChannels, final int mode, final int trackBufferSize) {
		this.streamType = streamType;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.mode = mode;
		this.trackBufferSize = trackBufferSize;
	}

	/**
	 * The recordBufferSize passed in here is replaced when AudioDevice.createRecord queries the
	 * minimum and applies its floor.
	 */
	public void setRecordParams(final int recordSampleRate,
			final int recordChannelConfig, final int recordAudioFormat,
			final int audioSource, final int recordBufferSize) {
		this.recordSampleRate = recordSampleRate;
		this.recordChannelConfig = recordChannelConfig;
		this.recordAudioFormat = recordAudioFormat;
		this.audioSource = audioSource;
		this.recordBufferSize = recordBufferSize;
	}
}
