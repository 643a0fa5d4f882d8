/*
 * Playback contract that AudioDevice hands out. write returns the number of shorts accepted, and
 * the state getters return -1 when no device exists.
 */
package com.cylalix.audio.driver.core.audio;

public interface AudioOutput
{
    public abstract boolean prepare();
    
    public abstract boolean release();
    
    public abstract int write(final short[] audioData, final int offsetInShorts, final int sizeInShorts);
    
    public abstract int getPlayState();
    
    public abstract int getState();
    
    public abstract void play();
    
    public abstract void stop();
    
    public abstract void flush();
}
