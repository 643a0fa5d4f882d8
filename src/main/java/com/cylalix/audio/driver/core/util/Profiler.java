package com.cylalix.audio.driver.core.util;

/**
 * Timing marks of the send, receive and decode loops. They measure nothing yet, so every mark is
 * empty and has no effect on the transfer.
 */
public class Profiler {

	public static void enterSegmentCheck() {
	}

	public static void exitSegmentCheck() {
	}

	public static void enterDecodeStep() {
	}

	public static void exitDecodeStep() {
	}

	public static void enterDetectSync() {
	}

	public static void exitDetectSync() {
	}

	public static void enterRecvLoop() {
	}

	public static void exitRecvLoop() {
	}

	public static void markFrameDone() {
	}

	public static void resetFrameState() {
	}

	public static void enterWrite() {
	}

	public static void exitWrite() {
	}

	public static void markSendStart() {
	}

	public static void markSendEnd() {
	}
}
