/*
 * Owns one Bluetooth socket connection and turns its byte stream into complete response frames.
 * The constructor starts ReceiveThread, which reads raw chunks into receiveCache and notifies
 * waiters, and CCIDThread, which assembles the chunks into frames with getResponse and queues the
 * results on ccidCache. transCommand clears both queues, writes the command through send and then
 * polls Protocols.getNextCCID in getResult until data arrives or the timeout passes. The queues,
 * the timeout and the handler are static, so every instance shares them.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class CommThread extends Thread {
	
	private BluetoothSocket socket;
	private boolean state = true;
	/**
	 * Gates both worker loops; it is set only after both streams are obtained and is cleared by
	 * disconnect.
	 */
	private boolean receive_state = false;
	private InputStream in;
	private OutputStream out;
	/**
	 * Milliseconds that getResult waits for a reply; it is written by the timed transCommand and
	 * by BlueToothApi.cancel.
	 */
	public static long timeout = 3 * 1000;
	public static Handler handler;
	private static LinkedList<byte[]> sendCache = new LinkedList<byte[]>();
	private static LinkedBlockingQueue<byte []> receiveCache = new LinkedBlockingQueue<byte[]>();

	/**
	 * CCIDThread adds each data frame's payload without its 10-byte header here, or a whole
	 * 10-byte frame starting with 0x81.
	 */
	public static LinkedBlockingQueue<byte[]> ccidCache = new LinkedBlockingQueue<byte[]>();

	private static final String TAG = "CommThread";
	
	public static final long TIME_UNIT_DELAY_IN_COMM = 10;
	public static final long TIME_UNIT_IN_SLEEP = 1000;
	/**
	 * Pause in milliseconds between socket reads in ReceiveThread.
	 */
	private static long _receive_sleep_time = TIME_UNIT_DELAY_IN_COMM;

	/**
	 * If either stream cannot be obtained, receive_state stays false and neither worker thread
	 * starts.
	 */
	public CommThread(BluetoothSocket _soc){
		socket = _soc;
		try{
			in = socket.getInputStream();
			out = socket.getOutputStream();
			receive_state = true;
			// CCIDThread starts first and blocks on receiveCache until ReceiveThread adds its
			// first chunk.
			new CCIDThread().start();
			new ReceiveThread().start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	class SendThread extends Thread{
		public void run(){
			while(state){
				synchronized(sendCache){
					if(sendCache != null){
						while(sendCache.size()>0){
							byte[] dataBuf = sendCache.poll();
							if(dataBuf != null){
								byte[] sendData = Utils.addCRC(dataBuf, dataBuf.length);
								send(sendData, 0, sendData.length);
								sendCache.clear();
							}
						}
					}
				}
				try{
					sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	class CCIDThread extends Thread{

		CCIDThread() {
			this.setName("CCIDThread");
		}

		/**
		 * Each complete frame from getResponse is copied to its exact length onto ccidCache, and
		 * results of zero or less, which mark timeouts and errors, are dropped.
		 */
		public void run(){
			while(receive_state){
				try{
					// A fresh 2048-byte buffer is used per frame, so header plus payload must fit,
					// because receiveToResult leaves queued any chunk that would overflow it.
					byte[] buff = new byte[2048];
					int len = getResponse(buff);
					if (len > 0){

						ccidCache.add(arraysCopyOfRange(buff,0,len));
					}
					try {
						sleep(TIME_UNIT_DELAY_IN_COMM);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}catch (Exception e) {
					e.printStackTrace();
					disconnect();
				}
			}
		}
	}
	
	class ReceiveThread extends Thread{
		ReceiveThread() {
			this.setName("receiveThread");
		}
		public void run(){
			try{
				while(receive_state){
					
					byte[] buffer = new byte[2048];
					int count = 0;
					// read blocks until the socket delivers bytes; a zero-byte read or end of
					// stream queues an empty array.
					count = receiveBytes(buffer);
					synchronized(receiveCache){
						// Copying to the exact count keeps padding out of receiveCache, and
						// notifyAll wakes getResponse.
						receiveCache.add(arraysCopyOfRange(buffer, 0, count));
						receiveCache.notifyAll();
					}
					

					try{
						this.sleep(_receive_sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.d(TAG, "receive thread died.");
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				disconnect();
			}finally{
				try{
					synchronized(receiveCache){
						// On exit a two-byte marker is queued so that a CCIDThread blocked in
						// getResponse wakes, sees receive_state cleared and returns -1; the head
						// of the queue is then removed.
						receiveCache.add(new byte[]{0x01,0x01});
						receiveCache.notifyAll();
					}
					if(!receiveCache.isEmpty()){
						receiveCache.remove();
					}
				}catch (Exception e) {
				}
			}
			
		}
	}
	
	public void run(){

	}
	
	private long waitS;
	public synchronized int transCommand(byte[] sendBuff, int len, byte[] readData) {

		// 发送数据,获取返回数据
		receiveCache.clear();
		ccidCache.clear();

		Log.d(TAG, "sendData:" + Utils.bytesToHexString(sendBuff, len));
		send(sendBuff, 0, len);
		return getResult(readData);
	}
	
	private int getResult(byte[] temp)
	{
		// Busy-polls getNextCCID without sleeping and returns its first positive length, or -3
		// once timeout ms have passed since waitS. With timeout 3000, a wait frame seen at 2500 ms
		// moves the deadline to 5500 ms.
		int res = -3;
		waitS = SystemClock.elapsedRealtime();
		while (true) {

			if (SystemClock.elapsedRealtime() - waitS > CommThread.timeout) {
				return res;
			}
			int len = Protocols.getNextCCID(temp);

			if (len > 0) {
				res = len;
				break;
			}
		}

		return res;
	}

	/**
	 * 传输指令核心方法
	 * @param sendBuff
	 * @param len
	 * @param readData
	 * @param timerS
	 * @return
	 */
	public synchronized int transCommand(byte[] sendBuff, int len, byte[] readData, long timerS) {
		
		// 发送数据,获取返回数据
		CommThread.timeout = timerS;
		// The timeout stays set after this call, so later untimed transCommand calls use it as
		// well.
		return transCommand(sendBuff, len, readData);
	}

	/**
	 * Builds one frame from receiveCache chunks in responseBuff and returns the payload length. It
	 * gathers at least a 10-byte header, dropping leading wait frames, asks CCID.calDataLen for
	 * the payload length, and keeps gathering until the whole payload is present. Example: with
	 * dataLen 20 and 16 bytes gathered, dataRemain is 20-(16-10)=14; at 30 bytes the payload moves
	 * to offset 0 and 20 is returned.
	 */
	private int getResponse(byte[] responseBuff) {
		byte[] recv_temp = new byte[1024];
		int index = 0;
		int lenNow = 10;

		// 缓存为空时等待接收线程通知
		synchronized (receiveCache) {
			// This wait has no timeout, so the thread sleeps until ReceiveThread adds a chunk or
			// its exit marker.
			if (receiveCache.size() == 0) {
				try {
					receiveCache.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// After disconnect the exit marker is removed and -1 is returned, which lets CCIDThread's
		// loop end.
		if (!receive_state) {
			if (!receiveCache.isEmpty()) {
				receiveCache.remove();
			}
			return -1;
		}

		Long _startTime = SystemClock.elapsedRealtime();
		while (true) {
			// 防止线程终止后，仍卡住
			if (SystemClock.elapsedRealtime() - _startTime > 3000) {
				return -3;
			}

			index = receiveToResult(responseBuff, index, false);
			// 处理潜在的等待帧
			while (index >= 10) {
				// 等待帧
				if (responseBuff[0] == (byte) 0x80 && responseBuff[7] == (byte) 0x80) {
					Log.d(TAG, "处理等待帧!");
					index -= 10;
					System.arraycopy(responseBuff, 10, responseBuff, 0, index);
					// Each wait frame refreshes waitS, which restarts the deadline in getResult.
					waitS = SystemClock.elapsedRealtime();
					continue;
				} else {
					break;
				}
			}

			if (index >= 10) {
				break;
			}

		}

		// 如果是等待帧，直接抛弃
		if (index == 10 && responseBuff[0] == ((byte) 0x80) && responseBuff[7] == ((byte) 0x80)) {
			Log.d(TAG, "comeWaitData:" + Utils.bytesToHexString(responseBuff, index));
			Log.d(TAG, "处理等待帧!");
			return lenNow;
		}

		// 如果是停止帧，直接抛弃
		if (index == 10 && responseBuff[0] == ((byte) 0x81)) {
			Log.d(TAG, "comeStopData:" + Utils.bytesToHexString(responseBuff, index));
			Log.d(TAG, "处理停止帧!");
			return lenNow;
		}

		int dataLen = CCID.calDataLen(index, recv_temp, responseBuff);
		// index - lenNow is the number of payload bytes already gathered after the header.
		int dataRemain = dataLen - (index - lenNow);

		Log.d(TAG, "responseDL:" + dataLen + "   dataRemain:" + dataRemain + "  index:" + index);

		long remainStart = SystemClock.elapsedRealtime();
		while (dataRemain > 0) {
			synchronized (receiveCache) {
				try {
					if (receiveCache.size() == 0) {
						// Each pass waits at most 3000 ms, and the overall 3000 ms limit from
						// remainStart returns -3 even if part of the payload has arrived.
						receiveCache.wait(3000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			index = receiveToResult(responseBuff, index, true);

			dataRemain = dataLen - (index - lenNow);
			Log.d(TAG, "responseDL:" + dataLen + "   dataRemain:" + dataRemain + "  index:" + index);
			// 接收超时检测
			if (SystemClock.elapsedRealtime() - remainStart >= 3000) {
				Log.d(TAG, "接收数据3S超时");
				return -3;
			}
		}

		// Gathering more bytes than the frame needs, such as the start of the next frame in the
		// same chunk, makes dataRemain negative and gives -1.
		if (dataRemain < 0) {
			Log.e(TAG, "Calculate dataRemain error!");
			return -1;
		} else {
			Log.d(TAG, "comeData:" + Utils.bytesToHexString(responseBuff, index));
			index -= lenNow;
			System.arraycopy(responseBuff, 10, responseBuff, 0, index);

			Log.d(TAG, "RecvData3: " + Utils.bytesToHexString(responseBuff, index) + " Len: " + index);

			lenNow = index;
		}

		return lenNow;
	}


	/**
	 * Writes len bytes from offset in pieces of at most 106 bytes, flushing after each, so 250
	 * bytes go out as 106, 106 and 38. Write errors are only printed, and 0 is returned every
	 * time.
	 */
	public int send(byte[] sendBuff, int offset, int len) {
		try {
			int index = offset;
			int l = len;
			int sendLimit = 106;
			while(l>=sendLimit)
			{
				out.write(sendBuff, index, sendLimit);
				out.flush();
				index += sendLimit;
				l -= sendLimit;
			}
			
			if(l > 0)
			{
				out.write(sendBuff, index, l);
				out.flush();
			}
			Log.d(TAG, "data send over");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
	
	public  int receiveBytes(byte[] buffer) throws IOException {
		// Blocks in read and returns the byte count, or 0 for end of stream; an IOException
		// reaches ReceiveThread.
		int len = 0;
			len = in.read(buffer);
			if(len > 0){
				Log.d(TAG, "receive:" + Utils.bytesToHexString(buffer, len));
				return len;
			}
			return 0;
	}

	
	public int receive(byte[] readData) {
		// Drains whole chunks from receiveCache into readData from offset 0 and stops at the first
		// chunk that would not fit, leaving it queued.
		int len = 0;
		synchronized(receiveCache){
			while(receiveCache.size()>0){
				byte[] buff = receiveCache.peek();
				if(buff == null || buff.length + len > readData.length){
					break;
				}
				System.arraycopy(buff, 0, readData, len, buff.length);
				len += buff.length;
				receiveCache.remove();
			}
			
		}
		return len;
	}

	public int receiveToResult(byte[] readData, int recLen, boolean sm) {
		// Appends after recLen and returns the new total; with recLen 6 and queued chunks of 4 and
		// 2040 bytes into 2048, the first gives 10 and the second, needing 2050, stays queued.
		int len = recLen;
		synchronized(receiveCache){
			while(receiveCache.size()>0){
				byte[] buff = receiveCache.peek();
				if(buff == null || buff.length + len > readData.length){
					break;
				}
				System.arraycopy(buff, 0, readData, len, buff.length);
				len += buff.length;
				receiveCache.remove();
			}
			
		}
		return len;
	}

	private static byte[] arraysCopyOfRange(byte[] original, int start, int end) {
		// Like Arrays.copyOfRange: the result has length end - start and is zero-padded past the
		// end of original; start > end, or start outside 0..length, throws.
		if (start > end)
			throw new IllegalArgumentException();
		int originalLength = original.length;
		if (start < 0 || start > originalLength)
			throw new ArrayIndexOutOfBoundsException();
		int resultLength = end - start;
		int copyLength = Math.min(resultLength, originalLength - start);
		byte[] result = new byte[resultLength];
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}

	public void disconnect() {
		// The body runs once per instance. Clearing receive_state first ends both worker loops,
		// and closing the socket makes the blocked read in ReceiveThread throw.
		if(!receive_state){
			return;
		}
		receive_state = false;
		if(null == socket){
			return;
		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			Log.d(TAG, "bluetooth socket closed!");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes the socket if the object is garbage-collected while still connected.
	 */
	@Override
	protected void finalize() throws Throwable {
		try{
			disconnect();
		}finally{
			super.finalize();
		}
	}
	
}
