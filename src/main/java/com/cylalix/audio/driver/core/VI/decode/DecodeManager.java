/*
 * Runs one request-response exchange over audio. sendCommand frames the bytes, appends a CRC,
 * encodes them with WaveEncoder, queues the samples on the send thread and then polls in
 * waitForResponse. Replies arrive through onDataReceived, which checks CRC and frame id and stores
 * the payload. The fields status and state, which other threads can also set, steer the poll
 * between finishing, resending and timing out. startDecoding starts the send, receive and decoder
 * threads, and restartDecoder replaces the decoder once the old thread has ended.
 */
package com.cylalix.audio.driver.core.VI.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.util.LinkedList;

public class DecodeManager {
    private static final String TAG = "DecodeManager";
    private static final int MAX_RETRY = 5;

    /**
     * Values shared by status and state; waitForResponse leaves its loop only on status ERROR,
     * DATA_READY or TIMEOUT.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DATA_READY = 1;
    public static final int STATUS_RESEND = 2;
    public static final int STATUS_RESET = 3;
    public static final int STATUS_RETRY = 4;
    public static final int STATUS_TIMEOUT = -1;
    public static final int STATUS_ERROR = -3;

    public int pendingCount = 0;
    public int retryCount = 0;
    public int state = STATUS_IDLE;
    public int status = STATUS_IDLE;
    
    /**
     * Static, so shared by every manager. It is incremented after each finished exchange, wrapping
     * from 127 to -128, and with resampling on it goes into outgoing frames and replies must match
     * it.
     */
    private static byte sendId = 0;
    public int timeoutCount = 0;

    /**
     * onDataReceived copies the whole reply here, so replies longer than 2048 bytes do not fit.
     */
    private byte[] receiveBuffer = new byte[2048];
    public boolean ready = true;
    public Object lock = new Object();
    public LinkedList<short[]> queue = new LinkedList<>();
    
    private FindThread decodeThread = null;
    private SendThread sendThread = new SendThread(this);
    private ReceiveThread receiveThread = new ReceiveThread(this);
    
    private int receivedLength;
    private int sampleRate;
    private WaveEncoder waveEncoder = new WaveEncoder();
    private int sampleCount = 0;
    private short[] currentSamples = null;
    private byte[] commandBytes = null;

    public void setState(int state) {
        this.state = state;
    }

    public DecodeManager(int sampleRate) {
        Logger.warn(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    public int getState() {
        return state;
    }

    public synchronized int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the prepare result, or -4 if interrupted while waiting; an unsupported rate pair
     * leaves decodeThread null but still returns normally.
     */
    public int startDecoding(int baudRate, int sampleRate) {
        int prepareResult = AudioUtils.prepare(sampleRate);
        sendThread.start();
        sendThread.refreshWriter();
        receiveThread.start();
        decodeThread = DecodeFactory.createDecoder(sampleRate, baudRate, queue, this);
        if (decodeThread != null) {
            decodeThread.start();
        } else {
            Logger.info(TAG, "不支持当前波特率和采样率组合!");
        }

        // Each check waits on this monitor for at most 10 ms, so the threads get up to about 30 ms
        // to reach their expected states; the checks do not repeat.
        synchronized (this) {
            try {
                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
            } catch (InterruptedException e) {
                prepareResult = -4;
                e.printStackTrace();
            }
        }

        return prepareResult;
    }

    /**
     * Returns true once a new decoder runs. It returns false after 3000 ms of waiting, leaving
     * ready false, or when the factory has no decoder for the pair.
     */
    public boolean restartDecoder(int baudRate, int sampleRate) {
        ready = false;
        long startTime = SystemClock.elapsedRealtime();
        // One zero array is queued again on every 100 ms pass, so the queue can hold many
        // references to it.
        short[] data = new short[300];

        while (true) {
            // Keep feeding the queue so a waiting decoder thread wakes up and can finish
            synchronized (queue) {
                queue.add(data);
                queue.notify();
            }

            if (isDecoderTerminated()) {
                ready = true;
                FindThread decoder = DecodeFactory.createDecoder(sampleRate, baudRate, queue, this);
                if (decoder != null) {
                    decodeThread = decoder;
                    decodeThread.start();
                    return true;
                } else {
                    Logger.info(TAG, "不支持当前波特率和采样率组合!");
                    return false;
                }
            } else if (SystemClock.elapsedRealtime() - startTime > 3000) {
                Logger.info(TAG, "waiting to long to changeBaudrate!");
                return false;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a prepare result of 1 refreshes writer and recorder, stores the rate and, after 100 ms,
     * rebuilds the decoder; the prepare result is returned even when that rebuild fails.
     */
    public int changeSampleRate(int baudRate, int sampleRate) {
        int prepareResult = AudioUtils.prepare(sampleRate);

        if (prepareResult == 1) {
            if (sendThread != null) {
                sendThread.refreshWriter();
            }

            if (receiveThread != null && receiveThread.getReader() != null) {
                receiveThread.getReader().initRecorder();
            }

            this.sampleRate = sampleRate;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (restartDecoder(baudRate, sampleRate)) {
                Logger.info(TAG, "切换采样率成功!");
            } else {
                Logger.info(TAG, "切换采样率失败!");
            }
        } else {
            Logger.info(TAG, "切换采样率失败!");
        }

        return prepareResult;
    }

    private boolean isDecoderTerminated() {
        if (decodeThread != null) {
            return decodeThread.getState().equals(Thread.State.TERMINATED);
        } else {
            return true;
        }
    }

    /**
     * Grants five retries, then blocks until waitForResponse returns the payload length or -3.
     * With resampling on, sendId is wrapped into the frame and offset 2 skips the first two reply
     * bytes.
     */
    public int sendCommand(byte[] input, int inputLength, byte[] output, int baudRate, int mode) {
        pendingCount = 0;
        setStatus(STATUS_IDLE);
        setState(STATUS_IDLE);
        retryCount = MAX_RETRY;
        byte[] dataToSend = null;
        int offset = 0;

        if (AudioConfig.resampleEnabled) {
            dataToSend = ByteUtils.wrapFrame(input, inputLength, sendId);
            offset = 2;
        } else {
            dataToSend = new byte[inputLength];
            System.arraycopy(input, 0, dataToSend, 0, inputLength);
        }

        byte[] crcData = ByteUtils.appendCrc(dataToSend, dataToSend.length);
        Logger.info(TAG, "sendCommand:" + ByteUtils.toHexString(crcData, crcData.length));
        commandBytes = crcData;
        currentSamples = waveEncoder.encodeFrame(crcData, sampleRate, baudRate);
        Logger.info(TAG, " transcommand : resetTime");
        // Timeouts are measured from this stamp, and every resend resets it.
        AudioUtils.lastTime = SystemClock.elapsedRealtime();
        FileUtilsReflector.createUtilsInstance(inputLength, baudRate);
        sendThread.enqueue(currentSamples);
        return waitForResponse(output, offset);
    }

    /**
     * Polls every 10 ms while status is IDLE, returning -3 on ERROR or TIMEOUT. Each pass then
     * reacts to state: a timeout either resends the cached samples (only with resampling on and
     * retries left) or sets status RESET, and RESEND sends a keep-alive once the receiver waits
     * with status -1.
     */
    private int waitForResponse(byte[] output, int offset) {
        int resultLength = -3;

        while (true) {
            if (status != STATUS_IDLE) {
                if (status == STATUS_ERROR) {
                    sendId++;
                    break;
                } else if (status == STATUS_DATA_READY) {
                    // Example: a 10-byte reply leaves receivedLength 8, and offset 2 copies 6
                    // bytes from receiveBuffer[2] into output.
                    receivedLength -= offset;
                    System.arraycopy(receiveBuffer, offset, output, 0, receivedLength);
                    resultLength = receivedLength;
                    sendId++;
                    break;
                } else if (status == STATUS_TIMEOUT) {
                    // Drops queued audio under the decoder's own queue lock; decodeThread must be
                    // non-null here.
                    synchronized (decodeThread.queue) {
                        decodeThread.queue.clear();
                    }
                    if (isReceiverWaiting()) {
                        decodeThread.setState(-1);
                        Logger.warn(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    break;
                } else if (status == STATUS_RESET) {
                    if (isRetryNeeded()) {
                        setStatus(STATUS_TIMEOUT);
                    }
                } else if (status == STATUS_RETRY && isRetryNeeded()) {
                    setStatus(STATUS_IDLE);
                }
            } else {
                if (SystemClock.elapsedRealtime() - AudioUtils.lastTime > AudioConfig.readTimeout) {
                    setState(STATUS_TIMEOUT);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (state == STATUS_TIMEOUT) {
                // Each resend here spends one retry from the same counter that CRC and id failures
                // use.
                if (AudioConfig.resampleEnabled && retryCount > 0) {
                    reinitializeAudio();
                    Logger.warn(TAG, "通信超时   剩余重发次数:" + retryCount);
                    retryCount--;
                    sendSamples(currentSamples);
                    setStatus(STATUS_RETRY);
                } else {
                    setStatus(STATUS_RESET);
                    setState(STATUS_IDLE);
                    Logger.warn(TAG, "通讯超时");
                }
            } else if (state == STATUS_RESEND && isRetryNeeded()) {
                setState(STATUS_IDLE);
                sendKeepAlive();
            }
        }

        return resultLength;
    }

    private boolean isReceiverWaiting() {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    private boolean isRetryNeeded() {
        return receiveThread.getStatus() == -1 && 
               receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * Always returns 0, and the outcome goes out through state. A valid reply is stored with
     * receivedLength excluding its last two bytes, a CRC or id mismatch goes through retryOrFail,
     * and null or empty input sets state ERROR.
     */
    public synchronized int onDataReceived(byte[] data, int length) {
        if (data != null && length > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(data);
            Logger.info(TAG, "接收到数据: length = " + length + ",data = " + ByteUtils.toHexString(data, length));
            
            if (!ByteUtils.verifyCrc(data, length)) {
                Logger.info(TAG, "crc check false");
                retryOrFail();
                return 0;
            } else {
                // The id is checked only with resampling on, the only case in which sendCommand
                // wraps sendId into the frame.
                if (AudioConfig.resampleEnabled && !ByteUtils.matchesType(sendId, data)) {
                    Logger.info(TAG, "sendId check false");
                    retryOrFail();
                    return 0;
                } else {
                    System.arraycopy(data, 0, receiveBuffer, 0, length);
                    receivedLength = length - 2;
                    setState(STATUS_DATA_READY);
                    return 0;
                }
            }
        } else {
            Logger.info(TAG, "outBuf is null");
            setState(STATUS_ERROR);
            return 0;
        }
    }

    /**
     * RESEND makes waitForResponse send a keep-alive; with no retries left, status RESET and state
     * IDLE let the loop end through its RESET path.
     */
    private void retryOrFail() {
        reinitializeAudio();
        if (retryCount > 0) {
            Logger.warn(TAG, " 剩余重发次数:" + retryCount);
            retryCount--;
            setState(STATUS_RESEND);
        } else {
            setStatus(STATUS_RESET);
            setState(STATUS_IDLE);
            Logger.warn(TAG, "通讯失败");
        }
    }

    /**
     * Fires only when retryCount is exactly 3. Callers check before decrementing, so starting from
     * 5 the audio restarts on the third failure that spends a retry.
     */
    private void reinitializeAudio() {
        if (retryCount == 3) {
            synchronized (AudioUtils.recordLock) {
                Logger.warn(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAudio();
                    Logger.warn(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.warn(TAG, "准备启动.....");
                    AudioUtils.startAudio();
                    Logger.warn(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues the short frame carrying a single 1 bit and restarts the timeout clock.
     */
    public void sendKeepAlive() {
        if (waveEncoder != null) {
            short[] samples = waveEncoder.encodeInverted(sampleCount, sampleRate);
            AudioUtils.lastTime = SystemClock.elapsedRealtime();
            sendThread.enqueue(samples);
        }
    }

    public void prepareSamples() {
        if (currentSamples == null && waveEncoder != null && commandBytes != null) {
            short[] samples = waveEncoder.encodeFrame(commandBytes, sampleRate, sampleCount);
            currentSamples = samples;
            sendSamples(samples);
        }
    }

    private void sendSamples(short[] samples) {
        AudioUtils.lastTime = SystemClock.elapsedRealtime();
        setState(STATUS_IDLE);
        sendThread.enqueue(samples);
    }
}
