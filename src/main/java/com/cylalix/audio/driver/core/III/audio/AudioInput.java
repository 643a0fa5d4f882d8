/*
 * Contract for a recording source: open or close it, read 16-bit samples, and report its state.
 */
package com.cylalix.audio.driver.core.III.audio;

public interface AudioInput {
    boolean open();

    boolean close();

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    int getRecordingState();

    void startRecording();
}
