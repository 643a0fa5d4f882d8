/*
 * Records elapsed-time marks for send/receive exchanges in static fields shared across threads,
 * using SystemClock.elapsedRealtime milliseconds. Every mark method does nothing unless enabled is
 * true. Start/end pairs record step spans, and the find, analyse, read and recv end marks add to
 * running totals. endSample counts the sample, prints the step and overall reports and zeroes
 * those totals for the next exchange.
 */
package com.cylalix.audio.driver.core.util2;

import android.os.SystemClock;

/**
 * android.os.SystemClock practice for timing&elapsed cal
 *
 */
public class TimingProfiler {
	public static boolean enabled = false;

	public static long totalStart; // 总耗时起点
	public static long totalEnd; // 总耗时终点
	public static long singleStart; // 单次耗时起点
	public static long sendStart; // 发送起始时间点
	public static long sendEnd; // 发送结束时间点
	public static long encodeStart; // 编码起始时间点
	public static long encodeEnd; // 编码结束时间点
	public static long decodeStart; // 解码起始时间点
	public static long decodeEnd; // 解码结束时间点
	public static long singleEnd; // 单次耗时终点
	public static long findStart;
	public static long findEnd;
	public static long analyseStart;
	public static long analyseEnd;
	public static long readStart;
	public static long readEnd;
	public static long recvStart;
	public static long recvEnd;

	public static long findTotal = 0;
	private static long analyseTotal = 0;
	private static long readTotal = 0;
	private static long recvTotal = 0;

	public static int sampleCount = 0;

	private static String NEWLINE = "\r\n";
	
	/**
	 * ReceiveThread bumps this on every read whether or not enabled is set, and resetCounters does
	 * not clear it.
	 */
	public static int readCounter = 0;

	public static void printTotalReport() {
		if (!enabled)
			return;

		// 仅在开启统计时打印
		StringBuffer buffer = new StringBuffer();
		buffer.append("总共耗时:");
		buffer.append((totalEnd - totalStart));
		buffer.append(NEWLINE);
		buffer.append("平均耗时:");
		// Needs sampleCount above zero, which endSample ensures by incrementing first. For
		// example, 9000 ms over 3 samples prints 3000. Called right after resetCounters, the
		// division throws ArithmeticException.
		buffer.append((totalEnd - totalStart) / sampleCount);
		buffer.append(NEWLINE);
		System.out.println(buffer.toString());
	}

	public static void printStepReport() {
		if (!enabled)
			return;

		// 仅在开启统计时打印
		StringBuffer buffer = new StringBuffer();
		buffer.append("单次耗时:");
		buffer.append(singleEnd - singleStart);
		buffer.append(NEWLINE);
		buffer.append("编码耗时:");
		buffer.append(encodeEnd - encodeStart);
		buffer.append(NEWLINE);
		buffer.append("发送耗时:");
		buffer.append(sendEnd - sendStart);
		buffer.append(NEWLINE);
		buffer.append("接收耗时:");
		// Unlike the send span, this is a sum over several passes.
		buffer.append(recvTotal);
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
	 * Runs even when disabled. It leaves totalStart, totalEnd, recvStart, recvEnd and readCounter
	 * unchanged.
	 */
	public static void resetCounters() {
		singleStart = 0; // 单次耗时起点
		sendStart = 0; // 发送起始时间点
		sendEnd = 0; // 发送结束时间点
		encodeStart = 0; // 编码起始时间点
		encodeEnd = 0; // 编码结束时间点
		decodeStart = 0; // 解码起始时间点
		decodeEnd = 0; // 解码结束时间点
		singleEnd = 0; // 单次耗时终点
		findTotal = 0;
		analyseTotal = 0;
		analyseEnd = 0;
		analyseStart = 0;
		findStart = 0;
		findEnd = 0;
		readStart = 0;
		readEnd = 0;
		readTotal = 0;
		recvTotal = 0;
		sampleCount = 0;
	}

	public static void markSingleStart() {
		if (!enabled)
			return;
		singleStart = SystemClock.elapsedRealtime();
	}

	public static void markSendStart() {
		if (!enabled)
			return;
		sendStart = SystemClock.elapsedRealtime();
	}

	public static void markSendEnd() {
		if (!enabled)
			return;
		sendEnd = SystemClock.elapsedRealtime();
	}

	public static void markEncodeStart() {
		if (!enabled)
			return;
		encodeStart = SystemClock.elapsedRealtime();
	}

	public static void markEncodeEnd() {
		if (!enabled)
			return;
		encodeEnd = SystemClock.elapsedRealtime();
	}

	public static void markDecodeStart() {
		if (!enabled)
			return;
		decodeStart = SystemClock.elapsedRealtime();
	}

	public static void markDecodeEnd() {
		if (!enabled)
			return;
		decodeEnd = SystemClock.elapsedRealtime();
	}

	public static void endSample() {

		if (!enabled)
			return;
		sampleCount++;
		singleEnd = SystemClock.elapsedRealtime();
		// totalEnd follows the latest sample, so the total runs from markTotalStart to now and the
		// average covers every sample since the last reset.
		totalEnd = singleEnd;
		printStepReport();
		printTotalReport();

		// 重置各个环节的总耗时
		findTotal = 0;
		// sampleCount is not cleared here, so the average stays cumulative.
		analyseTotal = 0;
		readTotal = 0;
		recvTotal = 0;
	}

	public static void markTotalStart() {
		if (!enabled)
			return;
		totalStart = SystemClock.elapsedRealtime();
	}

	public static void markTotalEnd() {
		if (!enabled)
			return;
		totalEnd = SystemClock.elapsedRealtime();
	}

	public static void markFindStart() {
		if (!enabled)
			return;
		findStart = SystemClock.elapsedRealtime();
	}

	public static void markFindEnd() {
		if (!enabled)
			return;
		findEnd = SystemClock.elapsedRealtime();
		// Spans add up within one sample; find passes of 4 and 6 ms give 10.
		findTotal += findEnd - findStart;
	}

	public static void markAnalyseStart() {
		if (!enabled)
			return;
		analyseStart = SystemClock.elapsedRealtime();
	}

	public static void markAnalyseEnd() {
		if (!enabled)
			return;
		analyseEnd = SystemClock.elapsedRealtime();
		analyseTotal += analyseEnd - analyseStart;
	}

	public static void markReadStart() {
		if (!enabled)
			return;
		readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd() {
		if (!enabled)
			return;
		readEnd = SystemClock.elapsedRealtime();
		readTotal += readEnd - readStart;
	}

	public static void markRecvStart() {
		if (!enabled)
			return;
		recvStart = SystemClock.elapsedRealtime();
	}

	public static void markRecvEnd() {
		if (!enabled)
			return;
		recvEnd = SystemClock.elapsedRealtime();
		// ReceiveThread marks the start on every pass but the end only after queuing samples, so
		// this sums only the passes that delivered data.
		recvTotal += recvEnd - recvStart;
	}

}
