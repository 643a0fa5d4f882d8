/*
 * Recording contract that AudioDevice hands out. read fills shorts and returns a count or a
 * negative code.
 */
package com.cylalix.audio.driver.core.audio;

public interface AudioInput
{
    public abstract boolean prepare();
    
    public abstract boolean release();
    
    public abstract int read(final short[] audioData, final int offsetInShorts, final int sizeInShorts);
    
    public abstract int getRecordingState();
    
    public abstract void startRecording();
}
