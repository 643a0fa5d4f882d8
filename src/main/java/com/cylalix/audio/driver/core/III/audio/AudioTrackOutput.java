/*
 * Wraps one AudioTrack from AudioDevice.createTrack behind AudioOutput. Every method is
 * synchronized on the wrapper and treats a missing track as a no-op or a neutral result.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioTrack;

public class AudioTrackOutput implements AudioOutput {
    /**
     * Returned by getPlayState and getState when no track is held.
     */
    public static final int UNINITIALIZED = -1;
    private AudioTrack track = null;
    private AudioParams config;

    public AudioTrackOutput(AudioParams config) {
        this.config = config;
        open();
    }

    @Override
    public synchronized boolean open() {
        // Returns true whenever no track was held, even if createTrack gave null, and getState
        // then still reports UNINITIALIZED; a second open while a track exists returns false.
        if (track == null) {
            track = AudioDevice.createTrack(config);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean close() {
        // Closing without a track also returns true, so repeated close calls succeed.
        if(track == null) {
            return true;
        }else if (track != null) {
            track.stop();
            track.release();
            track = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    synchronized public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Returns 0 both when there is no track and when the write throws; otherwise it returns
        // AudioTrack.write's count or error code.
        try {
            if (track == null)
                return 0;
            else {
                return track.write(audioData, offsetInShorts, sizeInShorts);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null)
            return UNINITIALIZED;
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null)
            return UNINITIALIZED;
        return track.getState();
    }

    @Override
    synchronized public void play() {
        if (track != null)
            track.play();        
    }

    @Override
    synchronized public void stop() {
        if (track != null) { 
            track.stop();
        }        
    }

    @Override
    synchronized public void flush() {
        if (track != null) {
            track.flush();
        }
    }
}
