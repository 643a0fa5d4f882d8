/*
 * Contract for a 16-bit sample sink: open or close it, write samples, and control playback.
 */
package com.cylalix.audio.driver.core.III.audio;

public interface AudioOutput {
    boolean open();

    boolean close();

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();
}
