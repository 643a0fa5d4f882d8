/*
 * Turns found signal runs into bits. advanceWindow asks FindThread's searchNextWindow for the next
 * run, then has classifyWindow push one to three bits of that run's polarity. It then swaps the
 * current and next Frame objects so both are reused. A failed search or a rejected run sets state
 * 0 instead.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.Frame;
import com.cylalix.audio.driver.core.VI.util.LogStack;
import com.cylalix.audio.driver.core.VI.util.TimeProfiler;

import java.util.LinkedList;

public class Decode14700Thread extends FindThread {
    public Decode14700Thread(LinkedList<short[]> queue, DecodeManager manager) {
        super(queue, manager);
        windowEtus = 3;
    }

    @Override
    protected int classifyWindow(Frame frame) {
        // Length includes both end samples, so runs of 3, 6 and 9 samples give one, two and three
        // bits, and 12 or more gives a 0 bit with count 0.
        int windowLen = frame.endPos - frame.startPos + 1;
        LogStack.push(windowLen + "/" + bitCount + "/" + bitReadPos);

        if (windowLen <= 4) {
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 1;
            return frame.count;
        }

        if (windowLen <= 7) {
            pushBit(frame.polarity ? 1 : -1);
            pushBit(frame.polarity ? 1 : -1);
            frame.count = 2;
            return frame.count;
        }

        if (windowLen <= 11) {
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

    @Override
    protected int advanceWindow() {
        TimeProfiler.markAnalyseStart();

        if (searchNextWindow() == -1) {
            setState(0);
            return 0;
        }

        if (classifyWindow(nextFrame) == 0) {
            setState(0);
            return 0;
        }

        nextFrame.active = true;

        Frame temp = curFrame;
        curFrame = nextFrame;
        nextFrame = temp;

        // After the swap nextFrame is the old current frame, so decoding resumes from that frame's
        // end.
        decodeStart = nextFrame.endPos;
        TimeProfiler.markAnalyseEnd();
        return 0;
    }
}
