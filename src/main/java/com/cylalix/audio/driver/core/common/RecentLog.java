/*
 * Bounded in-memory log of strings shared across the process. add and dumpStack both lock the
 * queue, and dumpStack returns the entries oldest first, space-separated, after a stack: prefix.
 */
package com.cylalix.audio.driver.core.common;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
    private static Queue entries = new LinkedList();

    public RecentLog() {
    }

    // keeps only the 20 most recent entries
    public static void add(String s) {
        synchronized (entries) {
            entries.add(s);
            if (entries.size() > 20)
                entries.poll();
        }
    }

    public static String dumpStack() {
        StringBuffer stringbuffer = new StringBuffer();
        synchronized (entries) {
            // Polling drains the log, so the log is empty after each dump.
            while (!entries.isEmpty()) {
                stringbuffer.append((String) entries.poll());
                stringbuffer.append(" ");
            }
        }
        return "stack:" + stringbuffer.toString();
    }
}
