/*
 * Wraps one AudioTrack that is created from an AudioConfig through AudioDevice.createTrack. The
 * constructor calls prepare once. Every method is synchronized on the instance and does nothing,
 * or returns a sentinel, while no track exists.
 */
package com.cylalix.audio.driver.core.audio;

import android.media.AudioTrack;

public class AudioTrackOutput implements AudioOutput
{
    /**
     * The value that getPlayState and getState return when no track exists.
     */
    public static final int INVALID_STATE = -1;
    private AudioTrack track;
    private AudioConfig config;
    
    {
        this.track = null;
    }
    
    public AudioTrackOutput(final AudioConfig config) {
        this.config = config;
        prepare();
    }
    
    @Override
    public synchronized boolean prepare() {
        // Returns true after any creation attempt, even when createTrack yields null. It returns
        // false only when a track already exists.
        if (this.track == null) {
            this.track = AudioDevice.createTrack(this.config);
            return true;
        }
        return false;
    }
    
    @Override
    public synchronized boolean release() {
        if (this.track == null) {
            return true;
        }
        // The track is stopped before release and the field is cleared, so a later prepare can
        // build a new one.
        if (this.track != null) {
            this.track.stop();
            this.track.release();
            this.track = null;
            return true;
        }
        return false;
    }
    
    @Override
    public synchronized int write(final short[] audioData, final int offsetInShorts, final int sizeInShorts) {
        // Both a missing track and a thrown exception return 0, so callers cannot tell these cases
        // from zero shorts written.
        try {
            int result = 0;
            if (this.track != null) {
                result = this.track.write(audioData, offsetInShorts, sizeInShorts);
            }
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    @Override
    public synchronized int getPlayState() {
        // -1 is also AudioTrack.ERROR, so it cannot be mistaken for a valid play state.
        if (this.track == null) {
            return -1;
        }
        return this.track.getPlayState();
    }
    
    @Override
    public synchronized int getState() {
        if (this.track == null) {
            return -1;
        }
        return this.track.getState();
    }
    
    @Override
    public synchronized void play() {
        if (this.track != null) {
            this.track.play();
        }
    }
    
    @Override
    public synchronized void stop() {
        if (this.track != null) {
            this.track.stop();
        }
    }
    
    @Override
    public synchronized void flush() {
        if (this.track != null) {
            this.track.flush();
        }
    }
}
