/*
 * Times a per-cycle pipeline using static millisecond timestamps from SystemClock.elapsedRealtime,
 * and prints them when a cycle ends. Every mark method does nothing unless enabled is true. Send,
 * encode and decode keep one start and end pair each, so only the last span is reported. Find,
 * analyse, read and receive add each span to a running total, so several spans in one cycle are
 * summed. endSingle closes a cycle: it counts it, prints the breakdown and overall figures, then
 * clears the four totals for the next cycle.
 */
package com.cylalix.audio.driver.core.II.util;

import android.os.SystemClock;

public class Profiler {

    public static boolean enabled = false;

    /**
     * markTotalStart sets the start. endSingle and markTotalEnd both move the end, so the total
     * runs from that start to the latest cycle end.
     */
    public static long totalStartTs;
    public static long totalEndTs;

    public static long startTs;
    public static long endTs;

    public static long receiveStart;
    public static long receiveEnd;

    public static long analyseEnd;
    public static long analyseStart;
    public static long findEnd;
    public static long findStart;
    public static long readStart;
    public static long readEnd;

    public static long decodeStart;
    public static long decodeEnd;

    public static long sendStart;
    public static long sendEnd;

    public static long encodeStart;
    public static long encodeEnd;


    public static long findTotal = 0;
    private static long analyseTotal = 0;
    private static long readTotal = 0;
    private static long receiveTotal = 0;

    /**
     * Number of cycles closed by endSingle, used as the divisor for the average.
     */
    public static int count = 0;
    private static String NEWLINE = "\r\n";

    public static int frameCount = 0;

    public static void printTotal() {
        if(!enabled) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("总共耗时:");
        buffer.append(totalEndTs - totalStartTs);
        buffer.append(NEWLINE);

        buffer.append("平均耗时:");
        // Integer average per cycle, e.g. start 1000, end 4000 and count 3 give 1000 ms.
        buffer.append((totalEndTs - totalStartTs)/count);
        buffer.append(NEWLINE);
        System.out.println(buffer.toString());
    }

    public static void printBreakdown() {
        if(!enabled) {
            return;
        }
        StringBuffer buffer = new StringBuffer();

        buffer.append("单次耗时:");
        buffer.append(endTs - startTs);
        buffer.append(NEWLINE);


        buffer.append("编码耗时:");
        buffer.append(encodeEnd - encodeStart);
        buffer.append(NEWLINE);

        buffer.append("发送耗时:");
        buffer.append(sendEnd - sendStart);
        buffer.append(NEWLINE);

        buffer.append("接收耗时:");
        buffer.append(receiveTotal);
        buffer.append(NEWLINE);

        buffer.append("解码耗时:");
        buffer.append(decodeEnd - decodeStart);
        buffer.append(NEWLINE);


        buffer.append("find耗时:");
        buffer.append(findTotal);
        buffer.append(NEWLINE);

        buffer.append("analyse耗时:");
        buffer.append(analyseTotal);
        buffer.append(NEWLINE);

        buffer.append("read耗时:");
        buffer.append(readTotal);
        buffer.append(NEWLINE);

        System.out.println(buffer.toString());
    }

    /**
     * Clears per-cycle timestamps, totals and count, but leaves totalStartTs, totalEndTs,
     * receiveStart, receiveEnd and frameCount as they are.
     */
    public static void reset() {
        startTs = 0;
        sendStart = 0;
        sendEnd = 0;
        encodeStart = 0;
        encodeEnd = 0;
        decodeStart = 0;
        decodeEnd = 0;
        endTs = 0;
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

        count = 0;
    }

    /**
     * Paired with endSingle, which reports endTs - startTs as the single-cycle time.
     */
    public static void markStart() {
        if(!enabled) {
            return;
        }
        startTs = SystemClock.elapsedRealtime();
    }

    public static void markSendStart() {
        if(!enabled) {
            return;
        }
        sendStart = SystemClock.elapsedRealtime();
    }

    public static void markSendEnd() {
        if(!enabled) {
            return;
        }
        sendEnd = SystemClock.elapsedRealtime();
    }

    public static void markEncodeStart() {
        if(!enabled) {
            return;
        }
        encodeStart = SystemClock.elapsedRealtime();
    }

    public static void markEncodeEnd() {
        if(!enabled) {
            return;
        }
        encodeEnd = SystemClock.elapsedRealtime();
    }

    public static void markDecodeStart() {
        if(!enabled) {
            return;
        }
        decodeStart = SystemClock.elapsedRealtime();
    }

    public static void markDecodeEnd() {
        if(!enabled) {
            return;
        }
        decodeEnd = SystemClock.elapsedRealtime();
    }

    /**
     * count is raised before printing, so printTotal divides by at least 1 here.
     */
    public static void endSingle() {
        if(!enabled) {
            return;
        }
        count += 1;
        endTs = SystemClock.elapsedRealtime();

        totalEndTs = endTs;
        printBreakdown();
        printTotal();
        findTotal = 0;
        analyseTotal = 0;
        readTotal = 0;
        receiveTotal = 0;
    }

    public static void markTotalStart() {
        if(!enabled) {
            return;
        }
        totalStartTs = SystemClock.elapsedRealtime();
    }
    public static void markTotalEnd() {
        if(!enabled) {
            return;
        }
        totalEndTs = SystemClock.elapsedRealtime();
    }

    public static void markFindStart() {
        if(!enabled) {
            return;
        }
        findStart = SystemClock.elapsedRealtime();
    }

    public static void markFindEnd() {
        if(!enabled) {
            return;
        }
        findEnd = SystemClock.elapsedRealtime();
        // Adds to the total rather than overwriting it; markFindStart must precede each
        // markFindEnd, or the span is measured from an earlier start.
        findTotal += findEnd - findStart;
    }

    public static void markAnalyseStart() {
        if(!enabled) {
            return;
        }
        analyseStart = SystemClock.elapsedRealtime();
    }

    public static void markAnalyseEnd() {
        if(!enabled) {
            return;
        }
        analyseEnd = SystemClock.elapsedRealtime();
        analyseTotal += analyseEnd - analyseStart;
    }


    public static void markReadStart() {
        if(!enabled) {
            return;
        }
        readStart = SystemClock.elapsedRealtime();
    }

    public static void markReadEnd() {
        if(!enabled) {
            return;
        }
        readEnd = SystemClock.elapsedRealtime();
        readTotal += readEnd - readStart;
    }

    public static void markReceiveStart() {
        if(!enabled) {
            return;
        }
        receiveStart = SystemClock.elapsedRealtime();
    }

    public static void markReceiveEnd() {
        if(!enabled) {
            return;
        }
        receiveEnd = SystemClock.elapsedRealtime();
        receiveTotal += receiveEnd - receiveStart;
    }
}
