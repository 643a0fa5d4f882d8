/*
 * Keeps the 20 most recent messages in a shared queue and drains them into one space-separated
 * string on demand.
 */
package com.cylalix.audio.driver.core.II.util;

import java.util.LinkedList;
import java.util.Queue;

public class LogHistory {

    private static Queue entries = new LinkedList();
    public static void record(String message) {
        synchronized (entries) {
            entries.add(message);
            // Adding a 21st message drops the oldest, e.g. after 25 records only the last 20
            // remain.
            if(entries.size() > 20) {
                entries.poll();
            }
        }
    }

    public static String dump() {
        StringBuffer buffer = new StringBuffer();

        synchronized (entries) {
            // Dumping empties the queue, so an immediate second dump returns just "stack:".
            while (!entries.isEmpty()) {
                buffer.append((String) entries.poll());
                buffer.append(" ");
            }
        }
        return "stack:" + buffer.toString();
    }
}
