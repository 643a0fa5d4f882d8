/*
 * Collects per-frame timings in milliseconds from SystemClock.elapsedRealtime and prints them to
 * standard output, and every mark method does nothing while enabled is false. Send, encode, decode
 * and single spans keep only their latest start and end. Find, analyse, read and receive add each
 * span to a running total, so they may be marked many times within a frame. endFrame closes a
 * frame: it counts it, prints both reports and clears the running totals; markTotalStart opens the
 * overall span that printTotal averages.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.os.SystemClock;

public class TimeProfiler {
    public static boolean enabled = false;
    public static long totalStart, totalEnd, singleStart, sendStart, sendEnd, encodeStart,
            encodeEnd, decodeStart, decodeEnd, singleEnd;
    public static long findStart, findEnd, analyseStart, analyseEnd;
    public static long readStart, readEnd, receiveStart, receiveEnd;
    public static long findTotal = 0;
    /**
     * Running sums for the current frame; only the matching end marks add to them, and endFrame or
     * reset zero them.
     */
    private static long analyseTotal = 0, readTotal = 0, receiveTotal = 0;
    public static int frameCount = 0;
    private static String lineSeparator = "\r\n";

    public static int resetCount = 0;

    /**
     * The average is integer division by frameCount, so 1050 ms over 4 frames prints 262; endFrame
     * calls this just after incrementing frameCount, so there the divisor is at least 1.
     */
    public static void printTotal() {
        if (!enabled) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("总共耗时:");
        buffer.append(totalEnd - totalStart);
        buffer.append(lineSeparator);
        buffer.append("平均耗时:");
        buffer.append((totalEnd - totalStart) / frameCount);
        buffer.append(lineSeparator);
        System.out.println(buffer.toString());
    }

    /**
     * Span lines print end minus start, so a span not marked in this frame shows the values from
     * when it was last marked, or 0 after reset; receive, find, analyse and read print their
     * running totals instead.
     */
    public static void printSingleStats() {
        if (!enabled) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("单次耗时:");
        buffer.append(singleEnd - singleStart);
        buffer.append(lineSeparator);

        buffer.append("编码耗时:");
        buffer.append(encodeEnd - encodeStart);
        buffer.append(lineSeparator);

        buffer.append("发送耗时:");
        buffer.append(sendEnd - sendStart);
        buffer.append(lineSeparator);

        buffer.append("接收耗时:");
        buffer.append(receiveTotal);
        buffer.append(lineSeparator);

        buffer.append("解码耗时:");
        buffer.append(decodeEnd - decodeStart);
        buffer.append(lineSeparator);

        buffer.append("find耗时:");
        buffer.append(findTotal);
        buffer.append(lineSeparator);

        buffer.append("analyse耗时:");
        buffer.append(analyseTotal);
        buffer.append(lineSeparator);

        buffer.append("read耗时:");
        buffer.append(readTotal);
        buffer.append(lineSeparator);

        System.out.println(buffer.toString());
    }

    /**
     * Unlike the marks, this runs even when disabled; totalStart, totalEnd, receiveStart,
     * receiveEnd and resetCount keep their values.
     */
    public static void reset() {
        sendStart = 0;
        sendEnd = 0;
        encodeStart = 0;
        encodeEnd = 0;
        decodeStart = 0;
        decodeEnd = 0;
        singleStart = 0;
        singleEnd = 0;
        findTotal = 0;
        analyseTotal = 0;
        analyseEnd = 0;
        analyseStart = 0;
        findStart = 0;
        findEnd = 0;
        readStart = 0;
        readEnd = 0;
        readTotal = 0;
        receiveTotal = 0;
        frameCount = 0;
    }

    public static void markSingleStart() {
        if (!enabled) {
            return;
        }
        singleStart = SystemClock.elapsedRealtime();
    }

    public static void markSendStart() {
        if (!enabled) {
            return;
        }
        sendStart = SystemClock.elapsedRealtime();
    }

    public static void markSendEnd() {
        if (!enabled) {
            return;
        }
        sendEnd = SystemClock.elapsedRealtime();
    }

    public static void markEncodeStart() {
        if (!enabled) {
            return;
        }
        encodeStart = SystemClock.elapsedRealtime();
    }

    public static void markEncodeEnd() {
        if (!enabled) {
            return;
        }
        encodeEnd = SystemClock.elapsedRealtime();
    }

    public static void markDecodeStart() {
        if (!enabled) {
            return;
        }
        decodeStart = SystemClock.elapsedRealtime();
    }

    public static void markDecodeEnd() {
        if (!enabled) {
            return;
        }
        decodeEnd = SystemClock.elapsedRealtime();
    }

    /**
     * totalEnd follows each frame's end, so printTotal reports the time from markTotalStart up to
     * this frame.
     */
    public static void endFrame() {
        if (!enabled) {
            return;
        }
        frameCount++;
        singleEnd = SystemClock.elapsedRealtime();
        totalEnd = singleEnd;
        printSingleStats();
        printTotal();
        // Cleared after printing so the next frame's totals start at zero; the single-span fields
        // are not cleared and are simply overwritten by the next marks.
        findTotal = 0;
        analyseTotal = 0;
        readTotal = 0;
        receiveTotal = 0;
    }

    public static void markTotalStart() {
        if (!enabled) {
            return;
        }
        totalStart = SystemClock.elapsedRealtime();
    }

    public static void markTotalEnd() {
        if (!enabled) {
            return;
        }
        // endFrame also writes totalEnd, so a later endFrame replaces this value.
        totalEnd = SystemClock.elapsedRealtime();
    }

    public static void markFindStart() {
        if (!enabled) {
            return;
        }
        findStart = SystemClock.elapsedRealtime();
    }

    public static void markFindEnd() {
        if (!enabled) {
            return;
        }
        findEnd = SystemClock.elapsedRealtime();
        // A second markFindEnd without a new markFindStart adds the time since the old start
        // again.
        findTotal += (findEnd - findStart);
    }

    public static void markAnalyseStart() {
        if (!enabled) {
            return;
        }
        analyseStart = SystemClock.elapsedRealtime();
    }

    public static void markAnalyseEnd() {
        if (!enabled) {
            return;
        }
        analyseEnd = SystemClock.elapsedRealtime();
        // Same accumulation as markFindEnd, into analyseTotal.
        analyseTotal += (analyseEnd - analyseStart);
    }

    public static void markReadStart() {
        if (!enabled) {
            return;
        }
        readStart = SystemClock.elapsedRealtime();
    }

    public static void markReadEnd() {
        if (!enabled) {
            return;
        }
        readEnd = SystemClock.elapsedRealtime();
        // Same accumulation as markFindEnd, into readTotal.
        readTotal += (readEnd - readStart);
    }

    public static void markReceiveStart() {
        if (!enabled) {
            return;
        }
        receiveStart = SystemClock.elapsedRealtime();
    }

    public static void markReceiveEnd() {
        if (!enabled) {
            return;
        }
        receiveEnd = SystemClock.elapsedRealtime();
        // Same accumulation as markFindEnd, into receiveTotal.
        receiveTotal += (receiveEnd - receiveStart);
    }
}
