/*
 * Keeps the 20 most recent messages in a shared FIFO and drops the oldest on overflow; both
 * methods lock the queue.
 */
package com.cylalix.audio.driver.core.IV.util;

import java.util.LinkedList;
import java.util.Queue;

/*
 * 保存最近20条记录。
 */
public class RecentLog {
	private static Queue messages = new LinkedList();

	public static void add(String msg) {
		synchronized (messages) {
			messages.add(msg);
			if (messages.size() > 20) {
				messages.poll();
			}
		}
	}
	
	//取出并清空全部记录，拼接为字符串返回。
	public static String dumpAndClear() {
		StringBuffer ret = new StringBuffer();
		synchronized (messages) {
			while (!messages.isEmpty()) {
				ret.append((String) messages.poll()).append(" ");
			}
		}
		// Each message is followed by a space; an empty log yields "stack:".
		return "stack:"+ret.toString();
	}

}
