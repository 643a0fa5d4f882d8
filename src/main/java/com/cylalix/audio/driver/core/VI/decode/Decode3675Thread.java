package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Frame;
import com.cylalix.audio.driver.core.VI.util.LogStack;

import java.util.LinkedList;

/**
 * Run-length classifier used with windowEtus = 12.
 */
public class Decode3675Thread extends FindThread {
    public Decode3675Thread(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        windowEtus = 12;
    }

    /**
     * Run length here excludes the end sample. Runs up to 16 give one bit, 17-28 two, 29-40 three,
     * and longer runs push 0 with length 0.
     */
    @Override
    protected int classifyWindow(Frame frame) {
        int windowLen = frame.end - frame.start;
        LogStack.push(windowLen + "/" + bitCount + "/" + bitReadPos);

        if (windowLen <= 16) {
            pushBit(frame.bit ? 1 : -1);
            frame.length = 1;
            return frame.length;
        }

        if (windowLen < 16) {
            pushBit(0);
            frame.length = 0;
            return frame.length;
        }

        if (windowLen <= 28) {
            pushBit(frame.bit ? 1 : -1);
            pushBit(frame.bit ? 1 : -1);
            frame.length = 2;
            return frame.length;
        }

        if (windowLen <= 40) {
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
