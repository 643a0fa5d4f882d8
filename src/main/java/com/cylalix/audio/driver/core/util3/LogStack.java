package com.cylalix.audio.driver.core.util3;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 记录日志栈，保存最后20条操作
 *
 */
public class LogStack {
	private static Queue entries = new LinkedList();


	public static void addEntry(String info) {
		synchronized (entries) {
			entries.add(info);
			if (entries.size() > 20) {
				entries.poll();
			}
		}
	}


	public static String drainToString() {
		StringBuffer buff = new StringBuffer();
		synchronized (entries) {
			while (!entries.isEmpty()) {
				buff.append((String) entries.poll());
				buff.append(" ");
			}
		}
		return "stack:" + buff.toString();
	}
}
