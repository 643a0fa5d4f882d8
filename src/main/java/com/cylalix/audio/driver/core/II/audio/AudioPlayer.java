/*
 * Wraps one AudioTrack built by AudioUtils.createTrack from the shared AudioParams and opens it on
 * construction. Each method is synchronized on the instance and checks the track for null. After
 * close or a failed creation, the state queries return ERROR_STATE, write returns 0 and the other
 * calls do nothing. Calling open after close builds a new track.
 */
package com.cylalix.audio.driver.core.II.audio;

import android.media.AudioTrack;

public class AudioPlayer implements Player {

	private AudioParams params;

	public static final int ERROR_STATE = -1;

	private AudioTrack track = null;

	public AudioPlayer(AudioParams params) {
		this.params = params;
		open();
	}

	@Override
	public synchronized boolean open() {
		// Returns true after any creation attempt, even when createTrack yielded null; getState
		// then reports ERROR_STATE.
		if (track == null) {
			track = AudioUtils.createTrack(params);
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean close() {
		if (track == null) {
			return true;
		}
		if (track != null) {
			track.stop();
			track.release();
			track = null;
			return true;
		}
		return false;
	}

	@Override
	public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
		try {
			if (track != null) {
				return track.write(audioData, offsetInShorts, sizeInShorts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public synchronized int getPlayState() {
		if (track != null) {
			return track.getPlayState();
		} else {
			return ERROR_STATE;
		}
	}

	@Override
	public synchronized int getState() {
		if (track != null) {
			return track.getState();
		} else {
			return ERROR_STATE;
		}
	}

	@Override
	public synchronized void play() {
		if (track != null) {
			track.play();
		}
	}

	@Override
	public synchronized void stopPlayback() {
		if (track != null) {
			track.stop();
		}
	}

	@Override
	public synchronized void flush() {
		if (track != null) {
			track.flush();
		}
	}

}
