/*
 * Turns queued chunks of recorded samples into data frames and hands each finished frame to the
 * DecodeManager owner. run waits on the shared queue and smooths and binarizes each polled chunk
 * to -1, 0 or +1 before appending it to samples. It then advances the decode state by one step.
 * searchSyncPattern locks onto a first edge, and advanceSegment then measures one run of
 * like-signed samples per pass and turns its length into one to three signed symbols. Each symbol
 * goes through pushBit into bitBuffer, where processBits finds a sync group, turns symbol pairs
 * into data bits, packs them into bytes and detects the stop group. state is accessed through
 * synchronized methods so other threads can poll it with getDecodeState.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.III.audio.AudioDevice;
import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.BitWindow;
import com.cylalix.audio.driver.core.util3.DataUtils;
import com.cylalix.audio.driver.core.util3.Log2;
import com.cylalix.audio.driver.core.util3.LogStack;
import com.cylalix.audio.driver.core.util3.Timing;

import java.util.LinkedList;

// FrameDecodeThread — decodes frames from queued audio sample chunks.
//   1. Binarizes samples and splits them into windows by symbol length
//   2. Sync/stop frame state machine: FIND_SYNC / WAIT_STOP / WAIT_HALT
//   3. Accumulates decoded bytes in byteBuffer and hands finished frames to the owner
//   4. Decode state: IDLE / DECODE / RESET
public class FrameDecodeThread extends Thread {

    /**
     * Chunks of short samples polled by run. Its monitor guards each whole decode pass and is
     * waited on while empty, so whoever adds chunks must notify on it.
     */
    public LinkedList queue = null;
    /**
     * Nominal samples per symbol. (symbolLen + 3) * 3 = 45 bounds every search window, and a
     * failed sync search skips symbolLen samples.
     */
    protected static int symbolLen = 12;
    private int resultCode = -1;

    public static final int STATE_UNKNOWN = -1;
    public static final int LEVEL_HIGH = 1;
    public static final int LEVEL_LOW = 0;


    /**
     * Binarized samples. Unconsumed data lies from startIndex (inclusive) to endIndex (exclusive),
     * and whenever fewer than 100 remain the region is moved back to index 0 before the next chunk
     * is appended.
     */
    protected short[] samples = new short[8192];
    protected int startIndex = 0;
    protected int endIndex = 0;
    protected static final int MODE_IDLE = 0;
    protected static final int MODE_DECODE = 1;
    protected static final int MODE_RESET = -1;

    /**
     * MODE_IDLE searches for the first edge, MODE_DECODE measures one run per pass, and MODE_RESET
     * discards buffered samples after a delivered frame.
     */
    protected int state = MODE_IDLE;
    /**
     * currentSegment is the last accepted run and nextSegment is scratch filled by
     * findNextSegment. The two objects are swapped after each accepted run rather than copied.
     */
    protected BitWindow currentSegment = new BitWindow();
    protected BitWindow nextSegment = new BitWindow();


    protected DecodeManager owner;

    private String logTag = "FindThread";
    private static final int BIT_BUFFER_SIZE = 6;
    /**
     * Symbols not yet consumed by processBits, each +1, -1 or 0, where 0 means no symbol.
     * bitReadIndex is how far processBits has consumed, and shiftBitBuffer moves the rest to the
     * front after every push.
     */
    private int[] bitBuffer = new int[BIT_BUFFER_SIZE];
    protected int bitCount = 0;
    protected int bitReadIndex = 0;
    protected static final int STATE_FIND_SYNC = 0;
    protected static final int STATE_WAIT_STOP = 1;
    protected static final int STATE_WAIT_HALT = 2;
    /**
     * Frame state for processBits. FIND_SYNC looks for a sync group, WAIT_STOP reads data bit
     * pairs, and WAIT_HALT is entered after every fourth byte and expects a sync or stop group.
     */
    protected int phase = STATE_FIND_SYNC;
    /**
     * Last symbol of the previous pair or group. A data pair whose first symbol equals it decodes
     * as 1, and 0 means there is no reference yet.
     */
    protected int lastEtu = 0;
    private static final int BYTE_BUFFER_SIZE = 2048;
    /**
     * Bytes of the frame being received, counted by byteCount; byteBits and bitIndex hold up to
     * eight bits of the byte in progress.
     */
    protected byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
    private static final int MAX_FRAME_SIZE = 4096;
    protected int byteCount = 0;
    protected int bitIndex = 0;
    private static final int BYTE_BITS = 8;
    private int[] byteBits = new int[BYTE_BITS];
    private int frameCount = 0;

    /**
     * run adds each discarded prefix length to owner.counter, so owner.counter + startIndex gives
     * the absolute sample position printed in the logs.
     */
    public FrameDecodeThread(LinkedList queue, DecodeManager owner) {
        this.queue = queue;
        this.owner = owner;
        this.owner.counter = 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public void run() {
        // owner.ready is checked only between passes, so a pass blocked in queue.wait ends only
        // after a notify.
        while (owner.ready) {

            synchronized (queue) {

                try {
                    //等待采集的数据，直到有数据进来，可以节省资源
                    while (queue.isEmpty()) {
                        // wait releases the queue monitor so the producer can add chunks. An
                        // interrupt is printed and the pass goes on.
                        queue.wait();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //每次进来的数据都不多，就拷贝到samples最开始位置
                if (endIndex - startIndex < 100) {
                    Timing.markReadStart();

                    int src = startIndex;
                    int dst = 0;
                    // startIndex samples are about to be dropped from the front, so they are added
                    // to owner.counter to keep the absolute position.
                    owner.counter += startIndex;

                    while (src < endIndex) {
                        samples[dst] = samples[src];
                        ++dst;
                        ++src;
                    }

                    // Window indices point into samples and shift by the same amount. For example,
                    // with startIndex 300, a window at 305..310 becomes 5..10.
                    currentSegment.index -= startIndex;
                    currentSegment.sliceStart -= startIndex;
                    currentSegment.sliceEnd -= startIndex;

                    endIndex -= startIndex;
                    startIndex = 0;


                    try {
                        if (!queue.isEmpty()) {
                            short[] poll = (short[]) queue.poll();
                            // Smoothing and binarizing happen in place before the copy, so samples
                            // only ever holds the -1/0/+1 values the searches compare against.
                            DataUtils.smooth(poll, 0, poll.length);

                            //采样点二值化
                            binarize(poll);
                            System.arraycopy(poll, 0, samples, endIndex, poll.length);

                            endIndex += poll.length;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception here skips the decode step of this pass.
                        continue;
                    }

                    Timing.markReadEnd();

                }

                //解码
                switch (state) {
                    // After a delivered frame, all buffered samples are treated as discarded and
                    // the absolute offset restarts at zero.
                    case MODE_RESET:
                        Log2.debug(getName(), "解码开始,重置index");
                        startIndex = 0;
                        endIndex = 0;
                        owner.counter = 0;
                        //重置为idle状态
                        setState(MODE_IDLE);
                        break;
                    case MODE_IDLE:
                        //寻找同步帧
                        if (searchSyncPattern()) {
                            setState(MODE_DECODE);
                        }
                        break;
                    case MODE_DECODE:
                        // advanceSegment itself drops back to MODE_IDLE when no run is found or a
                        // run length is out of range.
                        advanceSegment();
                        break;
                    default:
                        //do nothing
                        break;
                }


            }

        }

        Log2.error("findThread", "findThread exit!");
    }

    private void logBuffer(short[] buf) {
        Log2.debug(logTag, "*********buf************");
        // Values are printed to standard output with no separators between the two debug markers.
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Log2.debug(logTag, "*********end************");
        Log2.debug(logTag, "");
    }


    /**
     * Synchronized so a thread calling getDecodeState sees the latest value.
     */
    protected synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized int getDecodeState() {
        return this.state;
    }

    /**
     * 数据分割
     * 根据symbol的长度去找到下一个窗口，再对该窗口解码
     */
    protected int advanceSegment() {
        // Accepts at most one run per call. findNextSegment locates it, decodeSegment converts it
        // to symbols, and it then becomes currentSegment. Either failure returns to MODE_IDLE so
        // searchSyncPattern resynchronizes, and the return value is always 0.
        Timing.markAnalyseStart();

        //先找到下一个可用的窗口
        if (nextSegment == null) {
            setState(MODE_IDLE);
            return 0;
        }
        if (findNextSegment() == -1) {
            Log2.debug("FindThread", "nextPeekIndex is -1!");
            setState(MODE_IDLE);
            return 0;
        }

        if (decodeSegment(nextSegment) == 0) {
            setState(MODE_IDLE);
            return 0;
        }

        // valid lets this window serve as the start point of the next findNextSegment, which
        // returns -1 for an invalid currentSegment.
        nextSegment.valid = true;
        BitWindow tempSegment = currentSegment;
        currentSegment = nextSegment;
        nextSegment = tempSegment;

        // After the swap, nextSegment is the previous window. startIndex therefore moves to the
        // end of the previous run, not the one just decoded, and samples before it become
        // discardable at the next compaction.
        startIndex = nextSegment.sliceEnd;

        Timing.markAnalyseEnd();

        return 0;
    }

    /**
     * 根据窗口长度解码位数
     * 返回 1 = 一位
     * 返回 2 = 两位
     * 返回 3 = 三位
     * 返回 0 = 无
     *
     * @param segment
     */
    protected int decodeSegment(BitWindow segment) {
        // Maps run length to symbol count: below 9 samples none, 9..17 one, 18..30 two, 31..40
        // three, above 40 none. For example, sliceStart 100 and sliceEnd 125 give 25 and two
        // symbols. Each symbol is +1 when polarity is true and -1 otherwise. A zero count pushes a
        // single 0, which ends a frame in progress through reportPushError and is skipped while
        // looking for sync.
        int len = segment.sliceEnd - segment.sliceStart;
        if (len < 9) {
            int bitCount = 0;//没有位
            pushBit(bitCount);
            return 0;
        }


        if (len <= 17) {
            int bitCount = 1;//有1位
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = bitCount;
            return 1;
        }

        if (len < 18) {
            int bitCount = 0;
            pushBit(bitCount);
            segment.bitCount = bitCount;
            return 0;
        }

        if (len <= 30) {
            int bitCount = 2;//有两位
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = bitCount;
            return 2;
        }

        if (len <= 40) {
            int bitCount = 3;//有三位
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            pushBit(segment.polarity ? 1 : -1);
            segment.bitCount = bitCount;
            return 3;
        }

        int bitCount = 0;
        pushBit(bitCount);
        segment.bitCount = bitCount;
        return 0;
    }

    /**
     * 从currentSegment.sliceEnd开始寻找下一个窗口
     * 超出搜索范围时返回-1
     */
    protected int findNextSegment() {
        // A run can only be measured relative to a valid previous window.
        if (currentSegment == null) {
            return -1;
        }
        if (!currentSegment.valid) {
            return -1;
        }

        // isBoundaryFound true means the run has not started yet, and lastPolarity records the
        // run's sign as 1 for positive and 0 for negative.
        boolean isBoundaryFound = true;
        int lastPolarity = 0;
        int nextPeekIndex = currentSegment.sliceEnd;

        // The search is limited to 45 samples after the current window. A run that has not both
        // started and ended by then fails the search.
        int boundEnd = currentSegment.sliceEnd + ((symbolLen + 3) * 3);

        int peekIndex = currentSegment.sliceEnd + 1;
        int sliceStart = currentSegment.sliceEnd;
        int sliceEnd = currentSegment.sliceEnd;

        for (; peekIndex < boundEnd; peekIndex++) {
            // Zeros never start or end a run. A run starts at the first ±1 whose sign matches
            // currentSegment.polarity (true meaning positive) and ends just before the first ±1 of
            // the other sign. For example, with polarity false and 0,+1,-1,-1,0,-1,+1 after
            // sliceEnd s, the run is s+3..s+6 and spans the zero.
            int val = samples[peekIndex];
            if (Math.abs(val) == 1.0) {
                if (isBoundaryFound && val > 0 == currentSegment.polarity) {
                    isBoundaryFound = false;
                    lastPolarity = val > 0 ? 1 : 0;//0表示负，1表示正
                    sliceStart = peekIndex;
                } else if ((!isBoundaryFound) && ((val > 0 ? 1 : 0) != lastPolarity)) {
                    sliceEnd = peekIndex - 1;
                    break;
                }
            }
        }

        // The loop ran to its bound without breaking, so no complete run was found.
        if (peekIndex >= boundEnd) {
            return -1;
        }

        nextSegment.sliceStart = sliceStart;
        nextSegment.sliceEnd = sliceEnd;
        // index and value record the old window's end sample, and that index is also returned. The
        // found run is described only by sliceStart and sliceEnd.
        nextSegment.index = nextPeekIndex;
        nextSegment.value = samples[nextPeekIndex];
        //当前polarity是currentSegment.polarity的反向
        nextSegment.polarity = !currentSegment.polarity;
        return nextPeekIndex;
    }

    /**
     * 寻找同步帧：两个相同的采样点之后，在i+3到i+5之间出现相反的采样点
     */
    protected boolean searchSyncPattern() {
        // Scans at most 45 samples from startIndex and stops 5 before endIndex so that i + 5 stays
        // inside buffered data.
        Timing.markFindStart();

        int bSync = 0;
        for (int i = startIndex; i < startIndex + ((symbolLen + 3) * 3); i++) {
            if (i >= endIndex - 5) {
                break;
            }

            // Two +1 samples followed by a -1 at i+3, i+4 or i+5 form an edge; for example,
            // +1,+1,0,-1 matches. The window is fixed to i+3..i+5 whatever the exact edge
            // position, with polarity false, and symbols 1 and -1 are pushed.
            if (1 == samples[i] && 1 == samples[i + 1]) {
                if ((-1 == samples[i + 3]) || (-1 == samples[i + 4]) || (-1 == samples[i + 5])) {
                    //为窗口i+3到i+5的位1
                    currentSegment.index = i + 4;
                    currentSegment.value = samples[i + 4];
                    currentSegment.sliceStart = i + 3;
                    currentSegment.sliceEnd = i + 5;
                    currentSegment.bitCount = 1;
                    currentSegment.valid = true;
                    currentSegment.polarity = false;
                    pushBit(1);
                    pushBit(-1);
                    startIndex = i + 5;
                    bSync = 1;
                    break;
                }
                // Two +1 samples rule out the negative pattern at the same i, so the scan moves
                // on.
                continue;
            }

            // This is the mirror case: -1,-1 then +1 pushes -1 and 1 and sets polarity true.
            if (-1 == samples[i] && -1 == samples[i + 1]) {
                if ((1 == samples[i + 3]) || (1 == samples[i + 4]) || (1 == samples[i + 5])) {
                    //为窗口i+3到i+5的位0
                    currentSegment.index = i + 4;
                    currentSegment.value = samples[i + 4];
                    currentSegment.sliceStart = i + 3;
                    currentSegment.sliceEnd = i + 5;
                    currentSegment.bitCount = 1;
                    currentSegment.valid = true;
                    currentSegment.polarity = true;
                    pushBit(-1);
                    pushBit(1);
                    startIndex = i + 5;
                    bSync = 1;
                    break;
                }
            }
        }

        if (bSync == 0) {
            //没有找到同步帧，跳过一个symbol长度
            pushBit(0);
            startIndex += symbolLen;
        }

        Timing.markFindEnd();
        return bSync == 1;
    }

    //二值化处理
    //如果大于阈值就二值化，否则就为0
    public static void binarize(short[] buf) {
        // In place, each value whose magnitude exceeds AudioConfig.SEND_TIMEOUT becomes +1 or -1
        // by sign, and every other value becomes 0.
        for (int i = 0; i < buf.length; i++) {
            try {
                if (Math.abs(buf[i]) > AudioConfig.SEND_TIMEOUT) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * 细分窗口的位压入位缓冲区
     *
     * @param bit 窗口的一位
     */
    protected void pushBit(int bit) {
        // processBits consumes what it can after each push and the rest is compacted, so only a
        // few symbols stay pending.
        bitBuffer[bitCount++] = bit;
        shiftBitBuffer();
    }

    /**
     * Abandons the frame in progress. It logs the reason, the drained log stack, the absolute
     * position, the partial bytes and their CRC result, then returns to MODE_IDLE and FIND_SYNC
     * with the byte accumulation cleared.
     */
    protected void reportPushError(String reason) {
        Log2.error(getName(), reason);
        Log2.error(getName(), LogStack.drainToString());
        Log2.debug("tag", "onPushDataError->>>>>" + (owner.counter + startIndex) + "--------->");
        Log2.debug("tag", "has receive " + byteCount + " byte, " + bitIndex + " bit");
        Log2.debug("tag", "buff " + DataUtils.toHex(byteBuffer, byteCount));
        Log2.debug("tag", "CRC " + DataUtils.checkCrc(byteBuffer, byteCount));
        Log2.debug("tag", "------------------------------------------------------------->");

        setState(MODE_IDLE);
        lastEtu = byteCount = bitIndex = 0;
        phase = STATE_FIND_SYNC;
    }

    private void shiftBitBuffer() {
        // processBits advances bitReadIndex. Unread symbols are then moved to index 0; for
        // example, bitCount 5 with bitReadIndex 4 leaves one symbol at index 0.
        processBits();

        int dst = 0;
        for (int src = bitReadIndex; src < bitCount; ) {
            bitBuffer[dst] = bitBuffer[src];
            ++dst;
            ++src;
        }
        bitCount -= bitReadIndex;
        bitReadIndex = 0;
    }

    private void processBits() {
        // Each call consumes at most one sync group, data pair or four-symbol group, because every
        // branch breaks after acting.
        switch (phase) {
            case STATE_FIND_SYNC:
                // Nothing is scanned until four symbols are available.
                if (bitCount < bitReadIndex + 4) break;

                int scanPos = bitReadIndex;
                for (; scanPos <= bitCount - 4; ++scanPos) {
                    // A sync group is x, x, -x, x with x nonzero, for example 1, 1, -1, 1. Its
                    // last symbol becomes lastEtu for the first data pair.
                    if (bitBuffer[scanPos] == 0) continue;
                    if (bitBuffer[scanPos] != bitBuffer[scanPos + 1]) continue;
                    if (bitBuffer[scanPos + 2] == 0) continue;
                    if (bitBuffer[scanPos + 2] + bitBuffer[scanPos + 3] != 0) continue;
                    if (bitBuffer[scanPos + 1] == bitBuffer[scanPos + 2]) continue;

                    bitReadIndex = scanPos + 4;
                    lastEtu = bitBuffer[scanPos + 3];
                    Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.counter + startIndex) + " current->" + startIndex);
                    phase = STATE_WAIT_STOP;
                    break;
                }

                if (phase == STATE_FIND_SYNC) {
                    // With no sync found, everything before the last three symbols is dropped,
                    // since those three could still begin a group, and leading zeros are skipped.
                    bitReadIndex = scanPos;
                    while (bitReadIndex < bitCount && bitBuffer[bitReadIndex] == 0) {
                        ++bitReadIndex;
                    }
                }
                break;

            case STATE_WAIT_STOP:
                // Data pairs cannot be decoded without a reference symbol.
                if (lastEtu == 0) {
                    reportPushError("lastETUEndWith == NONE");
                    break;
                }

                if (bitCount - bitReadIndex < 2) break;

                // A data pair is two opposite nonzero symbols. It decodes as 1 when its first
                // symbol equals lastEtu and 0 otherwise, and its second symbol becomes the new
                // lastEtu. For example, with lastEtu -1, the pair -1,1 gives 1 and sets lastEtu to
                // 1, and a second -1,1 then gives 0.
                if (bitBuffer[bitReadIndex] != 0
                        && (bitBuffer[bitReadIndex + 1] + bitBuffer[bitReadIndex]) == 0) {

                    if (bitBuffer[bitReadIndex] == lastEtu) {
                        pushByteBit(1);
                    } else {
                        pushByteBit(0);
                    }

                    lastEtu = bitBuffer[bitReadIndex + 1];
                    bitReadIndex += 2;
                    break;
                }

                if (bitBuffer[bitReadIndex] == 0) {
                    reportPushError("buff none");
                    break;
                }

                // Two equal nonzero symbols start a four-symbol group, so the other two are
                // awaited.
                if (bitCount < bitReadIndex + 4) {
                    break;
                }

                if (bitBuffer[bitReadIndex + 2] == 0
                        || (bitBuffer[bitReadIndex + 2] + bitBuffer[bitReadIndex + 3]) != 0) {
                    reportPushError("等待停止帧出错 3和4不相反");
                    break;
                }

                // x, x, x, -x is the stop group: the frame ends and the search for the next sync
                // restarts.
                if (bitBuffer[bitReadIndex + 2] == bitBuffer[bitReadIndex + 1]) {
                    finishFrame();
                    Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.counter + startIndex) + " current->" + startIndex);
                    bitReadIndex += 4;
                    phase = STATE_FIND_SYNC;
                    break;
                }

                reportPushError("等待停止帧出错 2和3不相等");
                break;

            case STATE_WAIT_HALT:
                // The group must open with two copies of -lastEtu and close with an opposite
                // nonzero pair.
                if (bitCount - bitReadIndex < 4) {
                    break;
                }

                if (bitBuffer[bitReadIndex] != 0
                        && (bitBuffer[bitReadIndex] + lastEtu) == 0
                        && bitBuffer[bitReadIndex + 1] == bitBuffer[bitReadIndex]
                        && bitBuffer[bitReadIndex + 2] != 0
                        && (bitBuffer[bitReadIndex + 2] + bitBuffer[bitReadIndex + 3]) == 0
                        ) {

                    // If the second and third symbols match (x, x, x, -x) it is a stop group. If
                    // they differ (x, x, -x, x) it is a sync group, and data bits continue in
                    // WAIT_STOP.
                    if (bitBuffer[bitReadIndex + 1] == bitBuffer[bitReadIndex + 2]) {
                        Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.counter + startIndex) + " current->" + startIndex);
                        finishFrame();
                    } else {
                        phase = STATE_WAIT_STOP;
                        Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.counter + startIndex) + " current->" + startIndex);
                    }

                    // After a stop, finishFrame has already set FIND_SYNC, so this value is
                    // replaced when the next sync is found.
                    lastEtu = bitBuffer[bitReadIndex + 3];

                    bitReadIndex += 4;
                    break;
                }

                Log2.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.counter + startIndex));
                // The message carries lastEtu and the four symbols that failed the check.
                reportPushError("等待同步帧/停止帧 出错 12相等 34相反 不成立"
                                + " , " + String.valueOf(lastEtu)
                                + " " + String.valueOf(bitBuffer[bitReadIndex])
                                + " " + String.valueOf(bitBuffer[bitReadIndex + 1])
                                + " " + String.valueOf(bitBuffer[bitReadIndex + 2])
                                + " " + String.valueOf(bitBuffer[bitReadIndex + 3])
                );
                break;
            default:
                break;

        }
    }

    private void finishFrame() {
        // A stop with no complete byte is not a frame. If exactly one data bit of 0 arrived,
        // handleTimeout runs, and in every case decoding goes idle.
        if (byteCount == 0) {
            if (bitIndex == 1) {
                if (byteBits[0] == 0) {
                    handleTimeout();
                } else if (byteBits[0] == 1) {
                }
            }
            setState(MODE_IDLE);
        } else {

            Log2.debug("tag", "onPushDataFinish->>>buff:" + DataUtils.toHex(byteBuffer, byteCount));
            // byteBuffer itself is passed along with the byte count, and the next frame overwrites
            // it.
            owner.receiveData(byteBuffer, byteCount);
            Log2.error(getName(), LogStack.drainToString());
            ++frameCount;

            // Chunks still queued are dropped, and MODE_RESET makes the next pass discard buffered
            // samples too. This runs while run holds the queue lock.
            queue.clear();
            //一帧结束，重置状态
            setState(MODE_RESET);


        }
        // Accumulation is cleared on both outcomes so the next sync starts a fresh frame.
        byteCount = 0;
        bitIndex = 0;
        lastEtu = 0;
        phase = STATE_FIND_SYNC;
    }

    private void handleTimeout() {
        Log2.debug(getName(), "等待帧");
        AudioDevice.markStart();
    }

    private void pushByteBit(int bit) {
        // Bits arrive least significant first. For example, bits 1,0,1,0,0,0,0,0 give byte 0x05.
        byteBits[bitIndex++] = bit;

        if (bitIndex >= BYTE_BITS) {
            int value = 0;
            for (int i = 0; i < BYTE_BITS; ++i) {
                value = (value << 1) | byteBits[BYTE_BITS - 1 - i];
            }
            byteBuffer[byteCount++] = (byte) value;
            bitIndex = 0;
        }
        // After each fourth complete byte (4, 8, 12 and so on), the next symbols must form a sync
        // or stop group, which WAIT_HALT checks.
        if (byteCount != 0 && byteCount % 4 == 0 && bitIndex == 0) {
            phase = STATE_WAIT_HALT;
        }
    }

}
