/*
 * Collects per-stage timings in milliseconds from SystemClock.elapsedRealtime, all in static
 * fields, and prints them to standard output; every mark and print method does nothing while
 * enabled is false. Callers pair each markXStart with its markXEnd. Send, encode and decode keep
 * only their last span, while find, analyse, read and receive add each span to a running total, so
 * those stages can be timed several times per round. markSingleEnd closes a round: it counts the
 * round, prints the detail and the totals, then zeroes the running totals for the next round.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.os.SystemClock;

/*
 * 耗时统计工具，记录编码、发送、接收、解码等各阶段的耗时并打印。
 */
public class TimingStats {

	public static boolean enabled = false;
	public static long totalStart;
	public static long totalEnd;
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
	public static long findTotal=0;

	public static long analyseStart;
	public static long analyseEnd;
	private static long analyseTotal=0;
	
	public static long readStart;
	public static long readEnd;
	private static long readTotal=0;
	
	public static long receiveStart;
	public static long receiveEnd;
	private static long receiveTotal=0;

	public static int count = 0;
	
	private static String separator = "\r\n";

	public static int sampleCount = 0;
	
	/**
	 * The total runs from markTotalStart to the latest end, and the average uses integer division
	 * by count: a start of 1000 and an end of 4000 over 3 rounds print 3000 and 1000. With count
	 * at 0 the division throws ArithmeticException.
	 */
	public static void printTotal() {
		if(!enabled){
			return;
		}
		 StringBuffer sb = new StringBuffer(); 
		 sb.append("总共耗时:");
		 sb.append(totalEnd-totalStart);
		 sb.append(separator);
		 sb.append("平均耗时:");
		 sb.append((totalEnd-totalStart)/(count));
		 sb.append(separator);
		 System.out.println(sb.toString());
	}
	public static void printDetail(){
		 if(!enabled){
			return; 
		 }
		 StringBuffer sb = new StringBuffer(); 
		 sb.append("单次耗时:");
		 sb.append(singleEnd-singleStart);
		 sb.append(separator);
		 sb.append("编码耗时:");
		 sb.append(encodeEnd-encodeStart);
		 sb.append(separator);
		 sb.append("发送耗时:");
		 sb.append(sendEnd-sendStart);
		 sb.append(separator);
		 sb.append("接收耗时:");
		 // Receive, find, analyse and read show sums over the round; the other stages show a
		 // single span.
		 sb.append(receiveTotal);
		 sb.append(separator);
		 sb.append("解码耗时:");
		 sb.append(decodeEnd-decodeStart);
		 sb.append(separator);
		 sb.append("find耗时:");
		 sb.append(findTotal);
		 sb.append(separator);
		 sb.append("analyse耗时:");
		 sb.append(analyseTotal);
		 sb.append(separator);
		 sb.append("read耗时:");
		 sb.append(readTotal);
		 sb.append(separator);
		 System.out.println(sb.toString()); 
	}
	
	/*
	 * 重置统计。
	 */
	public static void reset(){
		// Zeroes count as well, so printTotal must not run again until markSingleEnd has counted a
		// round.
		singleStart = 0;
	    sendStart = 0;
	    sendEnd = 0;
	    encodeStart = 0;
	    encodeEnd = 0;
	    decodeStart = 0;
		decodeEnd = 0;
		singleEnd = 0;
		findTotal=0;
		analyseTotal = 0;
		analyseEnd = 0;
		findStart = 0;
		findEnd = 0;
		analyseStart = 0;
		analyseEnd = 0;
		readStart = 0;
		readEnd = 0;
		readTotal = 0;
		receiveTotal = 0;
		count = 0;
	}
	
	public static void markSingleStart(){
		if(enabled){
			singleStart = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markSendStart(){
		if(enabled){
			sendStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markSendEnd(){
		if(enabled){
			sendEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markEncodeStart(){
		if(enabled){
			encodeStart = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markEncodeEnd(){
		if(enabled){
			encodeEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markDecodeStart(){
		if(enabled){
			decodeStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markDecodeEnd(){
		if(enabled){
			decodeEnd = SystemClock.elapsedRealtime();
		}
	}
	public static void markSingleEnd(){
		if(enabled){
			// count goes up before printTotal runs, so its divisor is at least 1 here.
			count++;
			singleEnd = SystemClock.elapsedRealtime();
			// totalEnd follows every round end, so printTotal shows the time elapsed since
			// markTotalStart without any call to markTotalEnd.
			totalEnd = singleEnd;
			printDetail();
			printTotal();
			// Cleared only after printing, so each round's detail includes the spans recorded
			// during that round.
			findTotal=0;
			analyseTotal = 0;
		    readTotal = 0;
		    receiveTotal = 0;
		}
	}
	public static void markTotalStart(){
		if(enabled){
			totalStart = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markTotalEnd(){
		if(enabled){
			totalEnd = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markFindStart(){
		if(enabled){
			findStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markFindEnd(){
		if(enabled){
			findEnd = SystemClock.elapsedRealtime();
			// Adds this span to the round's total: three finds of 5, 7 and 2 ms print 14.
			findTotal+=(findEnd - findStart);
		}
	}
	public static void markAnalyseStart(){

		if(enabled){
			analyseStart = SystemClock.elapsedRealtime();
		}
	}
	
	public static void markAnalyseEnd(){
		if(enabled){
			analyseEnd = SystemClock.elapsedRealtime();
			analyseTotal+=(analyseEnd - analyseStart);
		}
	}
	
	public static void markReadStart(){
		if(enabled){
			readStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markReadEnd(){
		if(enabled){
			readEnd = SystemClock.elapsedRealtime();	
			readTotal+=(readEnd - readStart);
		}
	}
	
	public static void markReceiveStart(){

		if(enabled){
			receiveStart = SystemClock.elapsedRealtime();
		}
	}
	public static void markReceiveEnd(){
		if(enabled){
			receiveEnd = SystemClock.elapsedRealtime();	
			receiveTotal+=(receiveEnd - receiveStart);
		}
	}

}
