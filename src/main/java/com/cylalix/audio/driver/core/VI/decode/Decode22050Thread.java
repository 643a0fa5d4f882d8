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
     * frame.count. Runs of 4-8 give one bit, 9-15 two, 16-20 three, and longer runs are rejected.
     */
    @Override
    protected int classifyWindow(Frame frame) {
        int windowLen = frame.endPos - frame.startPos;

        if (windowLen < 4) {
            pushBit(0);
            return 0;
        }

        if (windowLen <= 8) {
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 1;
            return frame.count;
        }

        if (windowLen <= 15) {
            pushBit(frame.polarity ? 1 : -1);
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 2;
            return frame.count;
        }

        if (windowLen <= 20) {
            pushBit(frame.polarity ? 1 : -1);
            pushBit(frame.polarity ? 1 : -1);
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 3;
            return frame.count;
        }

        pushBit(0);
        frame.count = 0;
        return frame.count;
    }
}
