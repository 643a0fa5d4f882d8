/*
 * Static stopwatch that times a repeated unit of work in milliseconds of
 * SystemClock.elapsedRealtime, active only while enabled is true; every mark method returns at
 * once otherwise. Send, encode, decode, unit and total keep one start and end each and are
 * reported as end minus start. Find, analyse, read and receive add end minus start into a running
 * total at each End mark, so many intervals inside one unit sum up. Expected order: markTotalStart
 * once, then for each unit markUnitStart, the phase marks, and endUnit, which prints both reports.
 */
package com.cylalix.audio.driver.core.common;

import android.os.SystemClock;

public class TimeProfiler {
    public static boolean enabled = false;
    public static long totalStart;
    public static long totalEnd;
    public static long unitStart;
    public static long sendStart;
    public static long sendEnd;
    public static long encodeStart;
    public static long encodeEnd;
    public static long decodeStart;
    public static long decodeEnd;
    public static long unitEnd;
    public static long findStart;
    public static long findEnd;
    public static long analyseStart;
    public static long analyseEnd;
    public static long readStart;
    public static long readEnd;
    public static long receiveStart;
    public static long receiveEnd;
    /**
     * Accumulates across markFindEnd calls until endUnit or reset zeroes it.
     */
    public static long findTotal = 0L;
    private static long analyseTotal = 0L;
    private static long readTotal = 0L;
    private static long receiveTotal = 0L;
    /**
     * Counts endUnit calls since the last reset; printTotal divides by it.
     */
    public static int unitCount = 0;
    private static String NEWLINE = "\r\n";
    public static int sequence = 0;

    static {
        sequence = 0;
    }

    public TimeProfiler() {
    }

    /**
     * Prints the span from markTotalStart to the latest totalEnd and its average per unit by
     * integer division, e.g. 10007 ms over 4 units gives 2501. endUnit raises unitCount before
     * calling this, so the divisor is at least one on that path.
     */
    public static void printTotal() {
        if(!enabled)
            return;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\u603B\u5171\u8017\u65F6:");
        stringbuffer.append(totalEnd - totalStart);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("\u5E73\u5747\u8017\u65F6:");
        stringbuffer.append((totalEnd - totalStart) / (long)unitCount);
        stringbuffer.append(NEWLINE);
        System.out.println(stringbuffer.toString());
    }

    /**
     * Single-interval phases not marked during the current unit still show values left from an
     * earlier unit, or 0 after reset, while the four accumulated totals cover only the time since
     * the last endUnit.
     */
    public static void printUnitReport() {
        if(!enabled)
            return;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\u5355\u6b21\u8017\u65f6:");
        stringbuffer.append(unitEnd - unitStart);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("\u7f16\u7801\u8017\u65f6:");
        stringbuffer.append(encodeEnd - encodeStart);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("\u53d1\u9001\u8017\u65f6:");
        stringbuffer.append(sendEnd - sendStart);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("\u63a5\u6536\u8017\u65f6:");
        stringbuffer.append(receiveTotal);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("\u89e3\u7801\u8017\u65f6:");
        stringbuffer.append(decodeEnd - decodeStart);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("find\u8017\u65f6:");
        stringbuffer.append(findTotal);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("analyse\u8017\u65f6:");
        stringbuffer.append(analyseTotal);
        stringbuffer.append(NEWLINE);
        stringbuffer.append("read\u8017\u65f6:");
        stringbuffer.append(readTotal);
        stringbuffer.append(NEWLINE);
        System.out.println(stringbuffer.toString());
    }

    /**
     * Zeroes the per-unit marks, the four totals and unitCount regardless of enabled; totalStart,
     * totalEnd, receiveStart, receiveEnd and sequence keep their values.
     */
    public static void reset() {
        sendStart = 0L;
        sendEnd = 0L;
        encodeStart = 0L;
        encodeEnd = 0L;
        decodeStart = 0L;
        decodeEnd = 0L;
        unitStart = 0L;
        unitEnd = 0L;
        findTotal = 0L;
        analyseTotal = 0L;
        analyseEnd = 0L;
        analyseStart = 0L;
        readEnd = 0L;
        readStart = 0L;
        findEnd = 0L;
        findStart = 0L;
        readTotal = 0L;
        receiveTotal = 0L;
        unitCount = 0;
    }

    /**
     * unitStart pairs with the unitEnd set in endUnit rather than with a separate end mark.
     */
    public static void markUnitStart() {
        if(!enabled)
            return;
        else
            unitStart = SystemClock.elapsedRealtime();
    }

    public static void markSendStart() {
        if(!enabled)
            return;
        else
            sendStart = SystemClock.elapsedRealtime();
    }

    public static void markSendEnd() {
        if(!enabled)
            return;
        else
            sendEnd = SystemClock.elapsedRealtime();
    }

    public static void markEncodeStart() {
        if(!enabled)
            return;
        else
            encodeStart = SystemClock.elapsedRealtime();
    }

    public static void markEncodeEnd() {
        if(!enabled)
            return;
        else
            encodeEnd = SystemClock.elapsedRealtime();
    }

    public static void markDecodeStart() {
        if(!enabled)
            return;
        else
            decodeStart = SystemClock.elapsedRealtime();
    }

    public static void markDecodeEnd() {
        if(!enabled)
            return;
        else
            decodeEnd = SystemClock.elapsedRealtime();
    }

    /**
     * Counting comes first so the average in printTotal includes this unit, and totalEnd follows
     * each unit so the total report runs up to now. Totals are cleared only after both reports
     * have printed them.
     */
    public static void endUnit() {
        if(!enabled)
            return;
        unitCount++;
        unitEnd = SystemClock.elapsedRealtime();
        totalEnd = unitEnd;
        printUnitReport();
        printTotal();
        findTotal = 0L;
        analyseTotal = 0L;
        readTotal = 0L;
        receiveTotal = 0L;
    }

    public static void markTotalStart() {
        if(!enabled)
            return;
        else
            totalStart = SystemClock.elapsedRealtime();
    }

    public static void markTotalEnd() {
        if(!enabled)
            return;
        else
            totalEnd = SystemClock.elapsedRealtime();
    }

    public static void markFindStart() {
        if(!enabled)
            return;
        else
            findStart = SystemClock.elapsedRealtime();
    }

    public static void markFindEnd() {
        if(!enabled)
            return;
        // The delta uses whatever findStart holds, so each End needs a matching Start; an unpaired
        // second End adds the whole span back to the earlier Start again.
        findEnd = SystemClock.elapsedRealtime();
        findTotal += findEnd - findStart;
    }

    public static void markAnalyseStart() {
        if(!enabled)
            return;
        else
            analyseStart = SystemClock.elapsedRealtime();
    }

    public static void markAnalyseEnd() {
        if(!enabled)
            return;
        analyseEnd = SystemClock.elapsedRealtime();
        analyseTotal += analyseEnd - analyseStart;
    }

    public static void markReadStart() {
        if(!enabled)
            return;
        else
            readStart = SystemClock.elapsedRealtime();
    }

    public static void markReadEnd() {
        if(!enabled)
            return;
        readEnd = SystemClock.elapsedRealtime();
        readTotal += readEnd - readStart;
    }

    public static void markReceiveStart() {
        if(!enabled)
            return;
        else
            receiveStart = SystemClock.elapsedRealtime();
    }

    public static void markReceiveEnd() {
        if(!enabled)
            return;
        receiveEnd = SystemClock.elapsedRealtime();
        // Receive time is reported only through this running total; receiveStart and receiveEnd
        // are never printed directly.
        receiveTotal += receiveEnd - receiveStart;
    }
}
