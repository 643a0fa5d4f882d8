/*
 * Runs one command exchange at a time over audio. sendCommand frames the bytes, adds CRC and the
 * sendId header, encodes them to samples and hands them to the send thread. It then polls
 * resultStatus until a reply, a bad buffer or a final timeout ends the exchange. Replies come back
 * through onDataReceived, which checks CRC and sendId and sets pendingStatus. sendCommand turns
 * pendingStatus values into resends, and turns resultStatus values into an exit. The send, receive
 * and decode threads share the command queue, the running flag and the status fields.
 * startDecoding must run once before any command is sent.
 */
package com.cylalix.audio.driver.core.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.device.AudioControllerFactory;
import com.cylalix.audio.driver.core.debug.DecodeStatistics;
import com.cylalix.audio.driver.core.util2.AudioConfig;
import com.cylalix.audio.driver.core.util2.FrameCodec;
import com.cylalix.audio.driver.core.util2.Log2;

import java.util.LinkedList;

/**
 * 解码通信管理器
 * 用于接收主线程命令并发送至发送线程对信号进行编码,
 * 接收解码线程传回的数据并传给主线程
 * 并对通信结果进行分析(CRC校验和sendId校验)
 *
 */
public class DecodeManager {

    private static final String TAG = "DecodeManager";
    private int sampleRate;

    //解码状态
    public int state = 0;
    public int retryCount = 0;
    /**
     * sendCommand resets retryCount to this value, and each timeout resend and each failed reply
     * check uses up one attempt.
     */
    private static final int MAX_RETRIES = 5; //最大重发次数(已解码但返回数据校验不通过)
    public static final int STATUS_OK = 1; //解码成功
    public static final int STATUS_TIMEOUT = -1; //通信超时
    public static final int STATUS_RETRY = 2; //需要重发(收到数据)
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_WAIT = 3; //需要重发(未收到数据)
    public static final int STATUS_BUFFER_NULL = -3; //返回数据不合法
    public static final int STATUS_RESEND = 4; //重发命令
    /**
     * Static, so it is shared by all managers. It is written into the outgoing header, and every
     * exit from sendCommand moves it on, so a late reply to an earlier frame fails checkHeader.
     */
    private static byte sendId = 0;
    public int transferCount = 0;

    private int receivedLength;
    private short[] currentCommand = null;
    private byte[] lastCommand = null;
    private int payloadLength = 0;
    /**
     * Holds the last frame that passed the checks, CRC included; receivedLength counts it without
     * the 2 CRC bytes.
     */
    private byte[] receiveBuffer = new byte[2048];

    //解码结果
    public int pendingStatus = 0;//the expected result of this command, 0 for unexpected
    public int resultStatus = 0;//the current analysis result

    //命令编码
    private SignalEncoder commandBuilder;

    //循环线程控制
    public boolean running = true;

    //解码等待
    public Object lock = new Object();
    //待解帧队列-》解码线程
    public LinkedList commandQueue = new LinkedList();
    //解码线程
    private FrameDecodeThread decodeThread = null;
    //发送线程
    private SendThread sendThread = new SendThread(this);
    //接收线程
    private ReceiveThread receiveThread = new ReceiveThread(this);


    public DecodeManager(int sampleRate) {
        commandBuilder = new SignalEncoder();
        Log2.info(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    public void setPendingStatus(int pendingStatus) {
        this.pendingStatus = pendingStatus;
    }

    public int getPendingStatus() {
        return pendingStatus;
    }

    public synchronized int getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(int timeoutEvent) {
        resultStatus = timeoutEvent;
    }

    /**
     * 启动解码
     *
     * @param baudRate
     * @param sampleRate
     */
    public int startDecoding(int baudRate, int sampleRate) {
        // The threads are started whatever initAudio returns. Because a Thread can only be started
        // once, a second call on the same manager throws IllegalThreadStateException.
        int status = AudioControllerFactory.initAudio(sampleRate);
        {
            sendThread.start();
            sendThread.refreshTrack();
            receiveThread.start();
            decodeThread = DecodeFactory.createDecodeThread(sampleRate, baudRate, commandQueue, this);
            if (decodeThread != null) {
                decodeThread.start();
            } else {
                Log2.debug(TAG, "不支持当前波特率和采样率组合!");
            }
            // Up to three 10 ms waits give the send and receive threads time to reach their loops.
            // An interrupt changes the returned status to -4.
            synchronized (this) {
                try {
                    if (sendThread.getState() != Thread.State.TIMED_WAITING)
                        wait(10);
                    if (receiveThread.getState() != Thread.State.BLOCKED)
                        wait(10);
                    if (receiveThread.getState() != Thread.State.BLOCKED)
                        wait(10);

                } catch (InterruptedException e) {
                    status = -4;
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * 更改波特率
     * 等待解码线程结束再启动
     * @param baudRate
     * @param sampleRate
     */
    public boolean changeBaudrate(int baudRate, int sampleRate){
        boolean success = true;
        // Clearing running and queueing the poison array, then notifying, is how this method wakes
        // the decode thread so it can end; running is set true again only after a new thread is
        // started.
        running = false;
        long tryTime = SystemClock.elapsedRealtime();
        short[] poison = new short[300];
        do {
            synchronized (commandQueue) {
                commandQueue.add(poison);
                commandQueue.notify();
            }
            if(isDecodeThreadDone()){
                running = true;
                FrameDecodeThread newThread = DecodeFactory.createDecodeThread(sampleRate, baudRate, commandQueue, this);
                if(newThread != null) {
                    decodeThread = newThread;
                    decodeThread.start();
                }else{
                    success = false;
                    Log2.debug(TAG, "不支持当前波特率和采样率组合!");
                }
                return success;
            }
            // Gives up after about 3 s of 100 ms polls, leaving running false and keeping the old
            // thread reference.
            if(SystemClock.elapsedRealtime() - tryTime > 3000){
                success = false;
                Log2.debug(TAG, "waiting to long to changeBaudrate!");
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }while(true);
        return success;
    }

    /**
     * 切换采样率
     * 刷新发送线程, 等待解码线程结束后重新启动解码线程
     * @param baudRate
     * @param sampleRate
     */
    public int switchSampleRate(int baudRate, int sampleRate) {
        // A status of 1 from initAudio counts as success; any other value skips all of the steps
        // below.
        int status = AudioControllerFactory.initAudio(sampleRate);
        if (status == 1) {
            if(sendThread != null)
                sendThread.refreshTrack();
            if(receiveThread!=null && receiveThread.getReader()!=null)
                receiveThread.getReader().isStarted();
            // Set before changeBaudrate so that later commands are encoded at the new rate.
            this.sampleRate = sampleRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean success = changeBaudrate(baudRate, sampleRate);
            if(success)
                Log2.debug(TAG, "切换采样率成功!");
            else
                Log2.debug(TAG, "切换采样率失败!");
        }else
            Log2.debug(TAG, "切换采样率失败!");
        // Returns the initAudio status, so a failed decode-thread restart still reports 1.
        return status;
    }



    /**
     * A manager with no decode thread counts as done, so changeBaudrate can start its first one.
     */
    private boolean isDecodeThreadDone(){
        if(decodeThread != null)
            return decodeThread.getState() == Thread.State.TERMINATED;
        else
            return true;
    }

    /**
     *  发送数据并进行解码
     *
     * @param inBuf  输入缓存
     * @param inLen  输入数据的长度
     * @param outBuf 输出缓存
     * @param maxOut 最大输出长度
     * @param payloadLength
     */
    public int sendCommand(byte[] inBuf, int inLen, byte[] outBuf, int maxOut, int payloadLength) {
        // Clears state left by the previous exchange before the new frame is built.
        state = 0;
        DecodeManager.this.setResultStatus(0);
        setPendingStatus(0);
        retryCount = MAX_RETRIES;

        int outLen = -3;
        byte[] outData;
        int checkHeader = 0;
        // With playback on, the frame gets the 0xFF/sendId header, and the reply is later expected
        // to carry the same two leading bytes.
        if (AudioConfig.playbackEnabled) {
            outData = FrameCodec.buildFrame(inBuf, inLen, sendId);
            checkHeader = 1;
        } else {
            outData = new byte[inLen];
            System.arraycopy(inBuf, 0, outData, 0, inLen);
        }
        // The CRC is added after the header, so it covers the header too.
        byte[] frame = FrameCodec.appendCrc16(outData, outData.length);
        Log2.debug(TAG, "sendCommand:" + FrameCodec.bytesToHex(frame, frame.length));

        // Store the real frame that already added CRC for resending later
        // The real frame is longer than the given one
        lastCommand = frame;
        currentCommand = commandBuilder.encodeBytes(frame, sampleRate, maxOut);
        Log2.debug(TAG, " transcommand : resetTime");
        // Sets the start point for the receive timeout measured in the loop below.
        AudioControllerFactory.lastSendTime = SystemClock.elapsedRealtime();

        DecodeStatistics.record(inLen, maxOut);

        sendThread.replaceFrame(currentCommand);

        //循环等待解码线程把数据解出来
        byte[] returnData = null;
        while (true) {
            // When no result has arrived, the loop polls every 10 ms and flags a timeout once
            // receiveTimeoutMs has passed since the last send.
            if (resultStatus == 0) {
                // No response and timeout, set pendingStatus to STATUS_TIMEOUT
                if (SystemClock.elapsedRealtime() - AudioControllerFactory.lastSendTime > AudioConfig.receiveTimeoutMs)
                    setPendingStatus(STATUS_TIMEOUT);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (resultStatus == STATUS_BUFFER_NULL) {
                // An empty or null reply ends the exchange at once, and outLen stays -3.
                sendId++;
                break;
            } else {
                if (resultStatus == STATUS_OK) {
                    returnData = receiveBuffer;
                    int src = 0, dest = 0; // prepare for copy
                    // For example, a 10-byte verified reply gives receivedLength 8. With the
                    // header, 6 bytes are copied starting at index 2, which is the payload between
                    // the sendId and the CRC.
                    int retLen = receivedLength;
                    if (checkHeader == 1) {
                        retLen -= 2;
                        src = 2; //正常数据从下标2开始,跳过帧头和sendId
                    }
                    // Clamped to 0..outBuf.length, so a short frame or a small outBuf never overruns.
                    retLen = Math.max(0, Math.min(retLen, outBuf.length));
                    System.arraycopy(returnData, src, outBuf, dest, retLen);
                    outLen = retLen;
                    sendId++;
                    break;
                } else if (resultStatus == STATUS_TIMEOUT) {
                    // On a final timeout, frames still queued for decoding are dropped so that
                    // they are not read as the reply to the next command.
                    synchronized (decodeThread.queue) {
                        decodeThread.queue.clear();
                    }
                    if (isReceiveBlocked()) {
                        decodeThread.setState(STATUS_TIMEOUT);
                        Log2.info(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    break;
                } else {
                    // STATUS_WAIT becomes STATUS_TIMEOUT, and STATUS_RESEND becomes idle polling
                    // again, only once isSendWaiting reports true.
                    if (resultStatus == STATUS_WAIT) {
                        if (isSendWaiting())
                            DecodeManager.this.setResultStatus(STATUS_TIMEOUT);
                    } else if (resultStatus == STATUS_RESEND)
                        if (isSendWaiting())
                            DecodeManager.this.setResultStatus(STATUS_IDLE);
                }
            }
            // A timeout resends the same encoded command while attempts remain and playback is on;
            // sendPacket also restarts the timer. With no attempts left, the WAIT, TIMEOUT, exit
            // chain above begins.
            if (pendingStatus == STATUS_TIMEOUT) {
                if (AudioConfig.playbackEnabled && retryCount > 0) {
                    resetAudio();
                    Log2.info(TAG, "通信超时   剩余重发次数:" + retryCount);
                    retryCount--;
                    sendPacket(currentCommand);
                    DecodeManager.this.setResultStatus(STATUS_RESEND);
                } else {
                    DecodeManager.this.setResultStatus(STATUS_WAIT);
                    setPendingStatus(STATUS_IDLE);
                    Log2.info(TAG, "通讯超时");
                }
            } else if (pendingStatus == STATUS_RETRY) {
                // A failed reply check asks for a resend, but it is done only once isSendWaiting
                // reports true.
                if (isSendWaiting()) {
                    setPendingStatus(STATUS_IDLE);
                    resendCommand();
                }
            }
        }
        // Returns the number of bytes copied into outBuf on success, and -3 otherwise.
        return outLen;
    }

    private boolean isReceiveBlocked() {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * 判断接收线程是否阻塞等待中
     */
    private boolean isSendWaiting() {
        // True only when the receive thread reports status -1 and is parked in
        // Thread.State.WAITING.
        if (DecodeManager.this.receiveThread.getStatus() == -1 && receiveThread.getState() == Thread.State.WAITING)
            return true;
        return false;
    }

    /**
     * The callback for receiving data from FrameDecodeThread
     */
    public synchronized int onDataReceived(byte[] outBuf, int outLen) {
        // Always returns 0; the outcome is reported only through pendingStatus or retry.
        int result = 0;
        if (outBuf != null && outLen > 0) {
            StringBuffer recvBufsb = new StringBuffer();
            recvBufsb.append(outBuf);
            Log2.debug(TAG, "接收到数据: " + "length = " + outLen + ",data = " + FrameCodec.bytesToHex(outBuf, outLen));
            // The last two bytes of outBuf are the CRC over the bytes before them.
            boolean crcTure = FrameCodec.checkCrc16(outBuf, outLen);
            if (!crcTure) {
                Log2.debug(TAG, "crc check false");
                retry();
                return result;
            }
            if (AudioConfig.playbackEnabled) {
                // Rejects a reply whose second byte is not the current sendId.
                if (!FrameCodec.checkHeader(sendId, outBuf)) {
                    Log2.debug(TAG, "sendId check false");
                    retry();
                    return result;
                }
            }
            System.arraycopy(outBuf, 0, receiveBuffer, 0, outLen);
            // Drops the 2 CRC bytes from the stored length.
            receivedLength = outLen - 2;
            setPendingStatus(STATUS_OK);
        } else {
            Log2.debug(TAG, "outBuf is null");
            setPendingStatus(STATUS_BUFFER_NULL);
        }
        return result;
    }

    /**
     * 命令发送失败重试
     */
    private void retry() {
        // resetAudio runs before the decrement, so the audio restart it makes at retryCount 3
        // happens on the third failure in one sendCommand.
        resetAudio();
        if (retryCount > 0) {
            Log2.info(TAG, " 剩余重发次数:" + retryCount);
            retryCount--;
            this.setPendingStatus(STATUS_RETRY);
        } else {
            this.setResultStatus(STATUS_WAIT);
            setPendingStatus(STATUS_IDLE);
            Log2.info(TAG, "通讯失败");
        }
    }

    /**
     * 重启音频
     */
    private void resetAudio() {
        // Holds AudioControllerFactory.lock while audio is released and started again, so the two
        // steps run as one.
        if (retryCount == 3)
            synchronized (AudioControllerFactory.lock) {
                Log2.info(TAG, "重启音频.....");
                try {
                    AudioControllerFactory.releaseAudio();
                    Log2.info(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Log2.info(TAG, "准备启动.....");
                    AudioControllerFactory.startAudio();
                    Log2.info(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * CRC check fail, resend it
     */
    public void resendCommand() {
        if (commandBuilder != null) {
            // Sends the frame built by encodeFrameInverted and restarts the timeout clock.
            // pendingStatus is not changed here, because the caller has already set it to idle.
            short[] command = commandBuilder.encodeFrameInverted(payloadLength, sampleRate);
            AudioControllerFactory.lastSendTime = SystemClock.elapsedRealtime();
            sendThread.replaceFrame(command);
        }
    }

    public void resendLastCommand() {
        // Re-encodes the stored CRC frame only when no encoded command is held.
        if (currentCommand == null && commandBuilder != null && lastCommand != null) {
            short[] command = commandBuilder.encodeBytes(lastCommand, sampleRate, payloadLength);
            currentCommand = command;
            sendPacket(command);
        }
    }

    private void sendPacket(short[] command) {
        // Resets pendingStatus to idle, so an earlier timeout flag does not trigger another resend
        // straight away.
        AudioControllerFactory.lastSendTime = SystemClock.elapsedRealtime();
        setPendingStatus(STATUS_IDLE);
        sendThread.replaceFrame(command);
    }

}
