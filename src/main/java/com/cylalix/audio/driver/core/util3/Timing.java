package com.cylalix.audio.driver.core.util3;

import android.os.SystemClock;

public class Timing {
	public static boolean enabled = false;
	public static long sessionStart;
	public static long sessionEnd;
	public static long singleStart;
	public static long sendStart;
	public static long sendEnd;
	public static long encodeStart;
	public static long encodeEnd;
	public static long decodeStart;
	public static long decodeEnd;
	public static long singleEnd;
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
	
	public static int runCount = 0;// 单次运行的总次数
	private static String NEWLINE = "\r\n";
	public static int sessionCount = 0;

	public static void printSummary() {
		if (!enabled) {
			return;
		}
		StringBuffer buff = new StringBuffer();
		buff.append("总共耗时:");
		buff.append(sessionEnd - sessionStart);
		buff.append(NEWLINE);

		buff.append("平均耗时:");
		buff.append((sessionEnd - sessionStart) / runCount);
		buff.append(NEWLINE);

		System.out.println(buff.toString());
	}

	public static void printDetail() {
		if (!enabled) {
			return;
		}
		StringBuffer buff = new StringBuffer();
		buff.append("单次耗时:");
		buff.append(singleEnd - singleStart);
		buff.append(NEWLINE);

		buff.append("编码耗时:");
		buff.append(encodeEnd - encodeStart);
		buff.append(NEWLINE);

		buff.append("发送耗时:");
		buff.append(sendEnd - sendStart);
		buff.append(NEWLINE);

		buff.append("接收耗时:");
		buff.append(recvTotal);
		buff.append(NEWLINE);

		buff.append("解码耗时:");
		buff.append(decodeEnd - decodeStart);
		buff.append(NEWLINE);

		buff.append("find耗时:");
		buff.append(findTotal);
		buff.append(NEWLINE);

		buff.append("analyse耗时:");
		buff.append(analyseTotal);
		buff.append(NEWLINE);

		buff.append("read耗时:");
		buff.append(readTotal);
		buff.append(NEWLINE);

		System.out.println(buff.toString());
	}

	public static void reset() {
		singleStart = 0;
		sendStart = 0;
		sendEnd = 0;
		encodeStart = 0;
		encodeEnd = 0;
		decodeStart = 0;
		decodeEnd = 0;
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

		recvTotal = 0;

		runCount = 0;
	}

	public static void markSingleStart() {
		if (enabled)
			singleStart = SystemClock.elapsedRealtime();
	}

	public static void markSendStart() {
		if (enabled)
			sendStart = SystemClock.elapsedRealtime();
	}

	public static void markSendEnd() {
		if (enabled)
			sendEnd = SystemClock.elapsedRealtime();
	}

	public static void markEncodeStart() {
		if (enabled)
			encodeStart = SystemClock.elapsedRealtime();
	}

	public static void markEncodeEnd() {
		if (enabled)
			encodeEnd = SystemClock.elapsedRealtime();
	}

	public static void markDecodeStart() {
		if (enabled)
			decodeStart = SystemClock.elapsedRealtime();
	}

	public static void markDecodeEnd() {
		if (enabled)
			decodeEnd = SystemClock.elapsedRealtime();
	}

	public static void finishRun() {
		if (!enabled) {
			return;
		}
		runCount += 1;
		singleEnd = SystemClock.elapsedRealtime();
		sessionEnd = singleEnd;
		printDetail();
		printSummary();

		findTotal = 0;
		analyseTotal = 0;
		readTotal = 0;
		recvTotal = 0;
	}

	public static void markSessionStart() {
		if (enabled)
			sessionStart = SystemClock.elapsedRealtime();
	}

	public static void markSessionEnd() {
		if (enabled)
			sessionEnd = SystemClock.elapsedRealtime();
	}

	public static void markFindStart() {
		if (enabled)
			findStart = SystemClock.elapsedRealtime();
	}

	public static void markFindEnd() {
		if (enabled) {
			findEnd = SystemClock.elapsedRealtime();
			findTotal += (findEnd - findStart);
		}
	}

	public static void markAnalyseStart() {
		if (enabled)
			analyseStart = SystemClock.elapsedRealtime();
	}

	public static void markAnalyseEnd() {
		if (enabled) {
			analyseEnd = SystemClock.elapsedRealtime();
			analyseTotal += (analyseEnd - analyseStart);
		}
	}

	public static void markReadStart() {
		if (enabled)
			readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd() {
		if (enabled) {
			readEnd = SystemClock.elapsedRealtime();
			readTotal += (readEnd - readStart);
		}
	}

	public static void markRecvStart() {
		if (enabled)
			recvStart = SystemClock.elapsedRealtime();
	}

	public static void markRecvEnd() {
		if (enabled) {
			recvEnd = SystemClock.elapsedRealtime();
			recvTotal += (recvEnd - recvStart);
		}
	}
}
