/*
 * Turns queued audio buffers into decoded bytes in three layers, all driven from one loop in
 * run(). run() smooths each buffer and binarizes it to -1/0/1 into a sliding samples array, then
 * drives a FIND/DECODE/RESET state machine. scanForSync finds a polarity edge, then
 * searchNextWindow and classifyWindow measure each following same-sign run and turn its length
 * into zero to three symbols through pushBit. processBits parses the symbols as sync, data-pair
 * and stop patterns, and data bits are packed into byteBuf. A stop pattern ends the frame in
 * finishFrame, while a pattern error goes through reportError back to FIND.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Frame;
import com.cylalix.audio.driver.core.VI.util.LogStack;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.TimeProfiler;

import java.util.LinkedList;

/**
 * 从队列取出波形数据并进行解码的线程
 */
public class FindThread extends Thread {
    /**
     * run() holds this list's monitor for each whole pass (refill plus one state-machine step), so
     * finishFrame's clear() happens under that lock.
     */
    public LinkedList queue = null;
    protected static int windowEtus = 12;
    private int resultCode = -1;
    public static final int VALUE_NEG_ONE = (int) (-1);
    public static final int VALUE_ONE = (int) 1;
    public static final int VALUE_ZERO = 0;
    /**
     * Binarized samples; indices decodeStart up to sampleCount are not yet consumed, and each
     * appended buffer must fit after sampleCount within the 8192 slots.
     */
    protected short[] samples = new short[8192];
    protected int decodeStart = 0;
    protected int sampleCount = 0;
    protected static final int STATE_FIND = 0;
    protected static final int STATE_DECODE = 1;
    protected static final int STATE_RESET = -1;
    protected int state = STATE_FIND;
    /**
     * curFrame is the last accepted run and nextFrame is scratch filled by searchNextWindow;
     * advanceWindow swaps them, so both objects are reused.
     */
    protected Frame curFrame = new Frame();
    protected Frame nextFrame = new Frame();
    protected DecodeManager session;
    private String threadName = "FindThread";

    public FindThread(LinkedList queue, DecodeManager session) {
        this.queue = queue;
        this.session = session;
        // timeoutCount counts samples dropped by compaction since the last reset, so timeoutCount
        // + decodeStart in the logs is a position counted from that reset.
        session.timeoutCount = 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * 每次读取新数据之前，把未解码的样本移到数组开头保留，这样跨越多次读取的帧也能完整解码。
     * 开启一个新的帧解码之前，复位数组，消除上一个帧数据对当前帧的影响。
     */
    @Override
    public void run() {

        while (session.ready) {
            synchronized (queue) {
                try {
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Refill only when fewer than 100 unconsumed samples remain: with sampleCount 150
                // and decodeStart 90, the 60 left move to indices 0..59 and the new buffer lands
                // at 60. In RESET the refill is skipped, so the waiting buffer stays queued and is
                // read on the pass after the counters are cleared.
                if (state != STATE_RESET && sampleCount - decodeStart < 100) {
                    TimeProfiler.markReadStart();
                    int dest = 0;
                    session.timeoutCount+=decodeStart;
                    for (int i = decodeStart; i < sampleCount; i++) {
                        samples[dest++] = samples[i];
                    }
                    // curFrame is shifted by the same amount so its endPos still names the sample
                    // where searchNextWindow resumes; nextFrame is rewritten before use and needs
                    // no shift.
                    curFrame.index -= decodeStart;
                    curFrame.startPos -= decodeStart;
                    curFrame.endPos -= decodeStart;
                    sampleCount -= decodeStart;
                    decodeStart = 0;

                    try {
                        if (!queue.isEmpty()) {
                            short[] buf = (short[]) queue.poll();
                            //首先对读取到的波形数据平滑
                            ByteUtils.smooth(buf, 0, buf.length);
                            //再进行二值化处理(对二值化波形处理不用做平滑处理)
                            binarize(buf);
                            System.arraycopy(buf, 0, samples, sampleCount, buf.length);
                            sampleCount += buf.length;
                        }
                    } catch (Exception e) {
                        // A failure here, such as a buffer too large for the space left in
                        // samples, drops that buffer and restarts the loop without a state-machine
                        // step.
                        e.printStackTrace();
                        continue;
                    }

                    TimeProfiler.markReadEnd();
                }
                switch (state) {
                    case STATE_RESET:
                        Logger.debug(getName(), "解码开始,重置index");
                        decodeStart = 0;
                        sampleCount = 0;
                        session.timeoutCount = 0;
                        setState(STATE_FIND);
                        break;
                    case STATE_FIND:
                        //查找同步头
                        if (scanForSync()) {
                            setState(STATE_DECODE);
                        }
                        break;
                    case STATE_DECODE:
                        //查找每个波形所属对应的位
                        advanceWindow();
                        break;

                    default:
                        break;
                }
            }
        }
        Logger.error("findThread", "findThread exit!");
    }

    private void dumpBuffer(short[] buf) {
        Logger.debug(threadName, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.debug(threadName, "*********end************");
        Logger.debug(threadName, "");

    }

    protected synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized int getCurrentState() {
        return this.state;
    }

    /**
     * One DECODE step: find the run after curFrame, turn its length into symbols and make it
     * curFrame. A missing run, or a length that classifies to zero, sends the machine back to
     * FIND.
     */
    protected int advanceWindow() {
        TimeProfiler.markAnalyseStart();
        if (nextFrame == null) {
            setState(STATE_FIND);
            return 0;
        }

        int nextPeekIndex = searchNextWindow();
        if (nextPeekIndex == -1) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            setState(STATE_FIND);
            return 0;
        }
        if (classifyWindow(nextFrame) == 0) {
            setState(STATE_FIND);
            return 0;
        }
        nextFrame.active = true;

        // swap "current" and "next"
        Frame tmp = curFrame;
        curFrame = nextFrame;
        nextFrame = tmp;

        // After the swap nextFrame holds the previous frame, so decodeStart becomes the point
        // where the new frame's search began; every position in curFrame lies beyond it, so
        // compaction keeps them.
        decodeStart = nextFrame.endPos;
        TimeProfiler.markAnalyseEnd();
        return 0;
    }

    /**
     * Maps the run length endPos - startPos to symbols, each +1 when table.polarity is true and -1
     * otherwise: 9..17 gives one, 18..30 two, 31..40 three, and below 9 or above 40 pushes a
     * single 0 and returns 0. Example: startPos 100 and endPos 122 give 22, so two symbols are
     * pushed.
     */
    protected int classifyWindow(Frame table) {
        int windowSize = table.endPos - table.startPos;
        if (windowSize < 9)
        {
            pushBit(0);
            return 0;
        } else if (windowSize <= 17) {
            pushBit(table.polarity ? 1 : -1);
            table.count = 1;
            return 1;
        } else if (windowSize < 18) {
            pushBit(0);
            table.count = 0;
            return 0;
        } else if (windowSize <= 30) {
            pushBit(table.polarity ? 1 : -1);
            pushBit(table.polarity ? 1 : -1);
            table.count = 2;
            return 2;
        } else if (windowSize <= 40) {
            pushBit(table.polarity ? 1 : -1);
            pushBit(table.polarity ? 1 : -1);
            pushBit(table.polarity ? 1 : -1);
            table.count = 3;
            return 3;
        } else {
            pushBit(0);
            table.count = 0;
            return 0;
        }

    }

    /**
     * Scans up to 45 samples past curFrame.endPos, skipping zeros. The run starts at the first ±1
     * whose sign matches curFrame.polarity and ends just before the first later ±1 of the other
     * sign. Example: endPos 50, polarity false, samples 51..54 = 0,-1,-1,1 give startPos 52 and
     * endPos 53. Returns -1 if curFrame is inactive or no sign change falls inside the window.
     */
    protected int searchNextWindow() {
        if (curFrame == null) {
            return -1;
        }
        if (!curFrame.active) {
            return -1;
        }
        int startPeek = curFrame.endPos;
        int endPeek = curFrame.endPos + (windowEtus + 3) * 3;
        int nextPeekIndex = 0;
        int i = curFrame.endPos + 1;

        boolean neutral = true;
        boolean previous = false;

        for (; i < endPeek; i++)
        {
            short top = samples[i];
            if (Math.abs(top) == 1) {
                if (neutral && (top > 0) == curFrame.polarity) {
                    // leaving neutral zone
                    neutral = false;
                    previous = top > 0;
                    nextPeekIndex = i;
                } else if (!neutral) {
                    boolean polarity = top > 0;
                    if (polarity != previous) {
                        break;
                    }
                }
            }
        }
        if (i >= endPeek) {
            return -1;
        }
        //got boundary

        nextFrame.startPos = nextPeekIndex;
        nextFrame.endPos = i - 1;
        nextFrame.index = startPeek;
        nextFrame.value = samples[startPeek];
        // The flipped polarity makes the next search look for a run of the other sign and sets the
        // sign of the symbols classifyWindow emits for this run.
        nextFrame.polarity = !curFrame.polarity; //反向为看到的极性
        return startPeek;
    }

    /**
     * Looks in the 45 samples from decodeStart for two equal nonzero samples followed three to
     * five samples on by the opposite sign; for example 1,1,0,-1 starting at index 20 matches
     * through index 23. A match sets curFrame to span index+3..index+5 and pushes the edge as two
     * symbols. A miss pushes a 0 and moves decodeStart on by only 12, so successive scans overlap.
     */
    protected boolean scanForSync() {
        TimeProfiler.markFindStart();
        boolean sync = false;
        int index = decodeStart;
        int pos = decodeStart + (windowEtus + 3) * 3;

        for (; index < pos; index++) {
            // index + 5 stays below sampleCount, so every sample read here has been filled.
            if (index >= sampleCount - 5) {
                break;
            }
            if (samples[index] == 1 && samples[index + 1] == 1 && (samples[index + 3] == -1 || samples[index + 4] == -1 || samples[index + 5] == -1)) {
                curFrame.index = index + 4; //点的位置
                curFrame.value = samples[index + 4]; //bit_sync的值
                curFrame.startPos = index + 3;
                curFrame.endPos = index + 5;
                curFrame.count = 1;
                curFrame.active = true;
                curFrame.polarity = false; //记录后一个点的极性

                pushBit(1);
                pushBit(-1);

                decodeStart = index + 5;
                sync = true;
                break;
            }

            if (samples[index] == -1 && samples[index + 1] == -1 && (samples[index + 3] == 1 || samples[index + 4] == 1 || samples[index + 5] == 1)) {
                curFrame.index = index + 4; //点的位置
                curFrame.value = samples[index + 4]; //bit_sync的值
                curFrame.startPos = index + 3;
                curFrame.endPos = index + 5;
                curFrame.count = 1;
                curFrame.active = true;
                curFrame.polarity = true;

                pushBit(-1);
                pushBit(1);

                decodeStart = index + 5;
                sync = true;
                break;
            }

        }

        if (!sync) {
            pushBit(0); //没有找到同步头

            decodeStart += windowEtus;
        }
        TimeProfiler.markFindEnd();
        return sync;
    }

    /**
     * 将输入的波形数据二值化
     */
    public static void binarize(short buf[]) {
        // Works in place: a sample whose magnitude exceeds AudioConfig.connectTimeout becomes 1 or
        // -1 by its sign, and one at or below that threshold becomes 0.
        for (int i = 0; i < buf.length; i++) {
            try {
                if (Math.abs(buf[i]) > AudioConfig.connectTimeout) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = (short) 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    protected void pushBit(int bit) {
        bits[bitCount++] = bit;
        compactBits();
    }

    /**
     * Logs the partial bytes with their CRC check, then drops the frame. bitReadPos is left alone,
     * so the unread symbols are scanned again for a sync pattern on the next push.
     */
    protected void reportError(String msg) {
        Logger.error(getName(), msg);
        Logger.error(getName(), LogStack.dump());
        Logger.debug("tag", "onPushDataError->>>>>" + (session.timeoutCount + decodeStart) + "--------->");

        Logger.debug("tag", "has receive " + byteCount + " byte, " + bitInByte + " bit");
        Logger.debug("tag", "buff " + ByteUtils.toHexString(byteBuf, byteCount));
        Logger.debug("tag", "CRC " + ByteUtils.verifyCrc(byteBuf, byteCount));
        Logger.debug("tag", "------------------------------------------------------------->");
        setState(STATE_FIND);
        byteCount = 0;
        bitInByte = 0;
        phase = PHASE_SEEK;
        lastEtu = 0;
    }

    private static final int BIT_BUF_SIZE = 6;
    private int bits[] = new int[BIT_BUF_SIZE];
    protected int bitCount = 0, bitReadPos = 0;

    /**
     * Parses first, then slides the unconsumed symbols to index 0; bitReadPos 4 with bitCount 6
     * leaves two symbols at 0 and 1.
     */
    private void compactBits() {
        processBits();

        int targetIndex = 0;
        for (int i = bitReadPos; i < bitCount; i++) {
            bits[targetIndex++] = bits[i];
        }
        bitCount -= bitReadPos;
        bitReadPos = 0;
    }

    protected static final int PHASE_SEEK = 0;
    protected static final int PHASE_BODY = 1;
    protected static final int PHASE_END = 2;

    /**
     * PHASE_SEEK waits for a sync pattern, PHASE_BODY reads data pairs, and PHASE_END is entered
     * after every fourth byte to expect either another sync or a stop.
     */
    protected int phase = PHASE_SEEK;

    protected int lastEtu = 0;

    private static final int BYTE_BUF_SIZE_UNUSED = 2048;
    protected byte byteBuf[] = new byte[1024 * 2];
    private static final int SAMPLE_BUF_SIZE = 1024 * 4;

    protected int byteCount = 0;
    protected int bitInByte = 0;


    /**
     * Consumes at most one pattern per call; a pattern that needs more symbols than are present
     * waits for the next push.
     */
    private void processBits() {
        int i;
        switch (phase) {
            case PHASE_SEEK:
                if (bitCount < bitReadPos + 4) {
                    break;
                }

                // The sync pattern is x, x, -x, x with x nonzero, for example 1, 1, -1, 1; parsing
                // then continues with lastEtu = x.
                for (i = bitReadPos; i <= bitCount - 4; i++) {
                    if (bits[i] != 0
                            && bits[i] == bits[i + 1]
                            && bits[i + 2] != 0
                            && bits[i + 2] + bits[i + 3] == 0
                            && bits[i + 1] != bits[i + 2]) {
                        bitReadPos = i + 4;
                        lastEtu = bits[i + 3];
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (session.timeoutCount + decodeStart) + " current->" + decodeStart);
                        phase = PHASE_BODY;
                        break;
                    }
                }

                if (phase == PHASE_SEEK) {
                    // No sync found: the last three symbols are kept because they could still
                    // begin one, and leading zeros are dropped because a pattern cannot start with
                    // 0.
                    bitReadPos = i; // return un-aligned bits

                    while (bitReadPos < bitCount && bits[bitReadPos] == 0) {
                        bitReadPos++;
                    }
                }
                break;

            case PHASE_BODY:
                if (lastEtu == 0) {
                    reportError("lastETUEndWith == NONE");
                    break;
                }
                if (bitCount - bitReadPos < 2) {
                    break;
                }

                // An opposite pair p, -p is one data bit, 1 when p equals lastEtu and 0 otherwise,
                // and lastEtu becomes -p. Example: with lastEtu 1, pair 1, -1 gives 1, and a
                // second 1, -1 gives 0 because lastEtu is now -1.
                if (bits[bitReadPos] != 0 && bits[bitReadPos + 1] + bits[bitReadPos] == 0) {
                    if (bits[bitReadPos] == lastEtu) {
                        pushDataBit(1); // bit 1: t + t
                    } else {
                        pushDataBit(0); // bit 0: 2t
                    }
                    lastEtu = bits[bitReadPos + 1];
                    bitReadPos += 2;
                    break;
                } else if (bits[bitReadPos] != 0) {
                    // An equal pair p, p is accepted only as a stop pattern p, p, p, -p, which
                    // needs four symbols; with fewer it waits.
                    if (bitCount >= bitReadPos + 4) {
                        if (bits[bitReadPos + 2] != 0 && bits[bitReadPos + 2] + bits[bitReadPos + 3] == 0) {
                            if (bits[bitReadPos + 2] == bits[bitReadPos + 1]) {
                                //collect complete
                                finishFrame();
                                Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (session.timeoutCount + decodeStart) + " current->" + decodeStart);

                                bitReadPos += 4;
                                phase = PHASE_SEEK;
                                break;
                            } else {
                                //2 and 3 are not equal
                                reportError("等待停止帧出错 2和3不相等");
                                break;
                            }
                        }
                        // 3 and 4 are not opposite
                        reportError("等待停止帧出错 3和4不相反");
                    }
                    break;
                }
                reportError("buff none");
                break;

            case PHASE_END:
                // The four symbols must be q, q, r, -r with q = -lastEtu: q, q, q, -q is a stop,
                // and q, q, -q, q is a sync that resumes PHASE_BODY. Example: lastEtu -1 followed
                // by 1, 1, -1, 1 continues with lastEtu 1.
                if (bitCount - bitReadPos >= 4) {

                    if (bits[bitReadPos] != 0 && bits[bitReadPos] + lastEtu == 0
                            && bits[bitReadPos + 1] == bits[bitReadPos] && bits[bitReadPos + 2] != 0
                            && bits[bitReadPos + 2] + bits[bitReadPos + 3] == 0) {
                        if (bits[bitReadPos + 1] == bits[bitReadPos + 2]) {
                            //collect complete
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (session.timeoutCount + decodeStart) + " current->" + decodeStart);

                            finishFrame();
                        } else {
                            phase = PHASE_BODY;
                            Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (session.timeoutCount + decodeStart) + " current->" + decodeStart);
                        }
                        lastEtu = bits[bitReadPos + 3];
                        bitReadPos += 4;
                    } else {
                        Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (session.timeoutCount + decodeStart));
                        reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立" + " , " + lastEtu + " " + bits[bitReadPos] + " " + bits[bitReadPos + 1] + " " + bits[bitReadPos + 2] + " " + bits[bitReadPos + 3]);
                    }
                }
                break;
        }
    }

    /**
     * With no complete byte, a single 0 data bit calls handleTimeout and the machine returns to
     * FIND. Otherwise the bytes go to session.onDataReceived, queued audio is discarded, and RESET
     * clears the sample window on the next pass.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            // handle timeout frame
            if (bitInByte == 1) {
                if (bitsOfByte[0] == 0) {
                    handleTimeout();
                } else if (bitsOfByte[0] == 1) {

                }
            }
            setState(STATE_FIND);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>buff:" + ByteUtils.toHexString(byteBuf,byteCount));
            session.onDataReceived(byteBuf, byteCount);
            Logger.error(getName(), LogStack.dump());
            frameCount++;
            // This runs inside run()'s synchronized(queue) block, so no producer can add to the
            // list while it is being cleared.
            queue.clear();
            setState(STATE_RESET);
        }
        byteCount = 0;
        bitInByte = 0;
        lastEtu = 0;
        phase = PHASE_SEEK;
    }


    private int frameCount = 0;

    private void handleTimeout() {
        Logger.debug(getName(), "等待帧");
        AudioUtils.markStart();
    }

    private static final int BYTE_BITS = 8;
    private int bitsOfByte[] = new int[BYTE_BITS];

    /**
     * Bits are packed LSB first: the first bit received becomes bit 0, so 1,0,1,0,0,0,0,0
     * assembles to 0x05.
     */
    private void pushDataBit(int bit) {
        bitsOfByte[bitInByte++] = bit;
        if (bitInByte >= BYTE_BITS) {
            int data = 0;
            for (int i = 0; i < BYTE_BITS; ++i) {
                data <<= 1;
                data |= bitsOfByte[BYTE_BITS - 1 - i];
            }
            byteBuf[byteCount++] = (byte) data;
            bitInByte = 0;
        }

        // When byteCount reaches a multiple of four with no partial byte (4, 8, 12, ...), parsing
        // switches to PHASE_END before any more data is read.
        if (byteCount != 0 && byteCount % 4 == 0 && bitInByte == 0)
        {
            phase = PHASE_END;
        }

    }

}
