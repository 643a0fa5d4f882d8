/*
 * Implements AudioPlayer over one AudioTrack obtained from AudioUtils.createTrack, creating it in
 * the constructor. Every method holds the instance lock. Each method other than create treats a
 * missing track as a no-op or returns a fallback value, so calls made after release do not reach
 * the platform.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioTrack;

/**
 * @description 音频播放类,抽象成接口以便进行多种音频播放选择
 * @class_name  TrackPlayer.java
 */
public class TrackPlayer implements AudioPlayer {

    private AudioTrack track = null;
    private AudioParams config;

    public TrackPlayer(AudioParams config) {
        this.config = config;
        create();
    }

    @Override
    public synchronized boolean create() {
        // true means createTrack was called, not that a track was built; if createTrack returned
        // null, the field stays null and a later create tries again.
        if (track == null) {
            track = AudioUtils.createTrack(config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean release() {
        if (track == null) {
            return true;
        }
        if (track != null) {
            // The track is stopped before release, and the field is cleared so that create can
            // build a new one.
            track.stop();
            track.release();
            track = null;
            return true;
        }
        return false;
    }

    @Override
    public synchronized int write(short[] soundData, int offsetInShorts, int sizeInShorts) {
        try {
            if (track == null) {
                return 0;
            }
            // Returns the platform result, which can be a negative error code; 0 means there was
            // no track or an exception was caught.
            return track.write(soundData, offsetInShorts, sizeInShorts);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 播放器未创建时返回的状态
     */
    public static final int INVALID_STATE = -1;

    @Override
    public synchronized int getPlayState() {
        if (track == null) {
            return INVALID_STATE;
        }
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null) {
            return INVALID_STATE;
        }
        return track.getState();
    }

    @Override
    public synchronized void play() {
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
    public synchronized void flush() {
        if (track != null) {
            track.flush();
        }
    }
}
