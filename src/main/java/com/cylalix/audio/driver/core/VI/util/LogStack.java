/*
 * Keeps the 20 most recent strings pushed, dropping the oldest beyond that; dump drains them all
 * into one line.
 */
package com.cylalix.audio.driver.core.VI.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogStack {
    private static Queue entries = new LinkedList();

    public static void push(String iString) {
        synchronized (entries) {
            entries.add(iString);
            if (entries.size() > 20) {
                entries.poll();
            }
        }
    }

    /**
     * Empties the queue. Example: after pushing "a" and "b" it returns "stack:a b " with a
     * trailing space.
     */
    public static String dump() {
        StringBuffer buffer = new StringBuffer();
        synchronized (entries) {
            while (!entries.isEmpty()) {
                buffer.append(entries.poll());
                buffer.append(" ");
            }
        }
        return "stack:" + buffer.toString();
    }
}
