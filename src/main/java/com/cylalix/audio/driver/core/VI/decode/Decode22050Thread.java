package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Frame;

import java.util.LinkedList;

/**
 * Run-length classifier used with windowEtus = 6.
 */
public class Decode22050Thread extends FindThread {
    public Decode22050Thread(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        windowEtus = 6;
    }

    /**
     * Run length here excludes the end sample. Runs under 4 push 0 and return 0 without setting
     * frame.length. Runs of 4-8 give one bit, 9-15 two, 16-20 three, and longer runs are rejected.
     */
    @Override
    protected int classifyWindow(Frame frame) {
        int windowLen = frame.end - frame.start;

        if (windowLen < 4) {
            pushBit(0);
            return 0;
        }

        if (windowLen <= 8) {
            pushBit(frame.bit ? 1 : -1);
            frame.length = 1;
            return frame.length;
        }

        if (windowLen <= 15) {
            pushBit(frame.bit ? 1 : -1);
            pushBit(frame.bit ? 1 : -1);
            frame.length = 2;
            return frame.length;
        }

        if (windowLen <= 20) {
            pushBit(frame.bit ? 1 : -1);
            pushBit(frame.bit ? 1 : -1);
            pushBit(frame.bit ? 1 : -1);
            frame.length = 3;
            return frame.length;
        }

        pushBit(0);
        frame.length = 0;
        return frame.length;
    }
}
