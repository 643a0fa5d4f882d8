/*
 * Playback contract that AudioPlayer fulfils over an AudioTrack, with open and close creating and
 * releasing it.
 */
package com.cylalix.audio.driver.core.II.audio;

public interface Player {

	public abstract boolean open();

	public abstract boolean close();

	public abstract int write(short[] audioData, int offsetInShorts, int sizeInShorts);

	public abstract int getPlayState();

	public abstract int getState();

	public abstract void play();

	public abstract void stopPlayback();

	public abstract void flush();

}
