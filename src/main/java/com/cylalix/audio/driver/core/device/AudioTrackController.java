package com.cylalix.audio.driver.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cylalix.audio.driver.core.util2.AudioConfig;

/**
 * The playback side behind AudioController: read hands samples to the AudioTrack (it is the
 * send thread's write), getState is the play state and getBufferedCount the track state, -1
 * while no track is held. release drops the track and prepare makes a new one at the same rate,
 * so holders of this object keep working across an audio restart.
 */
public class AudioTrackController implements AudioController {
	private final int sampleRate;
	private AudioTrack track = null;

	public AudioTrackController(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * The buffer is the minimum size times AudioConfig.maxRetry (setInitTrackBufferArgs).
	 */
	synchronized boolean prepare() {
		if (track == null) {
			int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (size <= 0) {
				return false;
			}
			AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					size * Math.max(1, AudioConfig.maxRetry), AudioTrack.MODE_STREAM);
			if (t.getState() != AudioTrack.STATE_INITIALIZED) {
				t.release();
				return false;
			}
			track = t;
		}
		return true;
	}

	synchronized void release() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}

	@Override
	public synchronized int read(short[] out, int offset, int length) {
		return track == null ? 0 : track.write(out, offset, length);
	}

	@Override
	public synchronized int getState() {
		return track == null ? -1 : track.getPlayState();
	}

	@Override
	public synchronized boolean isStarted() {
		return getState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	@Override
	public synchronized boolean isReady() {
		return track != null;
	}

	@Override
	public synchronized int getBufferedCount() {
		return track == null ? -1 : track.getState();
	}

	@Override
	public synchronized void start() {
		if (track != null) {
			track.play();
		}
	}

	@Override
	public synchronized void stop() {
		if (track != null) {
			track.stop();
		}
	}

	@Override
	public synchronized void reset() {
		if (track != null) {
			track.flush();
		}
	}
}
