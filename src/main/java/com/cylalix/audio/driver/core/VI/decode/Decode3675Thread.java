/*
 * Decodes the longest runs, with windowEtus 12: classifyWindow maps a run's length to one, two or
 * three bits of its polarity and rejects longer runs with a 0 bit and count 0, while searching and
 * frame handling come from FindThread.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Frame;
import com.cylalix.audio.driver.core.VI.util.LogStack;

import java.util.LinkedList;

public class Decode3675Thread extends FindThread {
    public Decode3675Thread(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        windowEtus = 12;
    }

    @Override
    protected int classifyWindow(Frame frame) {
        // Length excludes the end sample; up to 16 gives one bit, 17 to 28 two and 29 to 40 three,
        // so runs of 12, 24 and 36 samples land in successive bands.
        int windowLen = frame.endPos - frame.startPos;
        LogStack.push(windowLen + "/" + bitCount + "/" + bitReadPos);

        if (windowLen <= 16) {
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 1;
            return frame.count;
        }

        if (windowLen < 16) {
            pushBit(0);
            frame.count = 0;
            return frame.count;
        }

        if (windowLen <= 28) {
            pushBit(frame.polarity ? 1 : -1);
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 2;
            return frame.count;
        }

        if (windowLen <= 40) {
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
