/*
 * Helper routines around AudioAgent and the built-in DovilaSDKInterface: applying a MobileConfig's
 * tuning values, building an agent, testing communication, reading the reader's product number,
 * resetting device parameters and pushing the mobile configuration. The routines that send raw
 * commands turn the command prefix off first. Their finally blocks turn it back on and, where the
 * timeout was changed, restore 3000, so later callers see the usual settings. Both product-number
 * reads use one static command array and TLV parser, send the command up to twice and keep the
 * first usable answer.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.AudioAgent;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

/**
 * 操作audioAgent的工具类，与AudioAgent是一层的
 */
public class AgentUtil {
    public static final String TAG = "AgentUtil";
    /**
     * Parses the payload of every product-number reply on both query paths.
     */
    static private TLVParser parser = new TLVParser(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
    /**
     * Product-number query command, sent unchanged by both query paths.
     */
    static private byte[] cmd = new byte[]{(byte) 0xFE, (byte) 0x01, (byte) 0x01, (byte) 0x03, (byte) 0x00};


    public static void runnableConfigs(AudioAgent audioAgent,
                                       MobileConfig config) {
        if (audioAgent == null || config == null) {
            return;
        }
        // The baud rate is always applied. Each later option is skipped when null or the literal
        // "n"; otherwise it is parsed with Integer.valueOf, so a non-numeric string throws
        // NumberFormatException to the caller.
        int baudRate = config.getBaudrate();
        audioAgent.changeBaudrate(baudRate);

        if (config.getMinAmplitude() != null && !config.getMinAmplitude().equals("n")) {
            int minAmplitude = Integer.valueOf(config.getMinAmplitude());
            audioAgent.setMinAvailableAmplitude(minAmplitude);
        }

        if (config.getSampleRate() != null && !config.getSampleRate().equals("n")) {
            int sampleRate = Integer.valueOf(config.getSampleRate());
            audioAgent.changeSampleRate(sampleRate);
        }
        if (config.getPlayDelay() != null && !config.getPlayDelay().equals("n")) {
            int playDelay = Integer.valueOf(config.getPlayDelay());
            audioAgent.setPlayDelay(playDelay);
        }

        if (config.getMaxAmplitude() != null && !config.getMaxAmplitude().equals("n")) {
            // The max-amplitude string is passed to setMaxAmpDecodeTime, widened to long.
            int maxAmplitude = Integer.valueOf(config.getMaxAmplitude());
            audioAgent.setMaxAmpDecodeTime(maxAmplitude);
        }


        if (config.getPreLength() != null && !config.getPreLength().equals("n")) {
            int preLength = Integer.valueOf(config.getPreLength());
            // Only values above 100 are sent: "100" or "80" leave the SDK's current pre-length,
            // while "150" sets 150.
            if (preLength > 100) {
                audioAgent.setPreLength(preLength);
            }
        }


    }


    public static AudioAgent initDriver(MobileConfig mobileConfig, int minAmplitude) {

        AudioAgent audioAgent = new AudioAgent(mobileConfig);
        audioAgent.initDovilaSDK();
        audioAgent.initAudio();

        //如果不是内置的SDK，才用的着重新配置
        if (!mobileConfig.isDefaultSDK()) {
            // Baud rate, minimum amplitude and auto-check off are set first. runnableConfigs runs
            // last, so a minAmplitude from the config overrides the argument, and the baud rate is
            // set a second time.
            Log.d(TAG, "切换至波特率" + mobileConfig.getBaudrate());
            audioAgent.changeBaudrate(mobileConfig.getBaudrate());
            audioAgent.setMinAvailableAmplitude(minAmplitude);
            audioAgent.setAutoCheck(false);
            AgentUtil.runnableConfigs(audioAgent, mobileConfig);
        }

        return audioAgent;
    }

    /**
     * 循环发送2次命令，成功一次就视为通信正常，否则基本上可以认为通信里停止了
     */
    public static boolean doCommTest(AudioAgent audioAgent) {
        try {
            // The test commands go out without the prefix; the finally restores it whether the
            // test passes, fails or throws.
            audioAgent.setCmdPrefix(false);
            for (int i = 0; i < 2; i++) {
                // Two attempts, with Utils.getByteCmd(0) and then Utils.getByteCmd(4), each
                // waiting up to 3000 ms.
                byte[] a4ByteCmd = Utils.getByteCmd(i * 4);
                byte[] response = new byte[300];
                int recvLength = audioAgent.transCommand(a4ByteCmd, a4ByteCmd.length, response, 3000);
                if (response != null) {
                    System.out.println("response结果:" + Utils.bytesToHexString(response, recvLength));
                    // A reply counts when it has at least two bytes and ends in 0x90 0x00. For
                    // example, recvLength 2 with bytes 90 00 passes, while -3 from a failed
                    // transCommand does not.
                    if (recvLength >= 2 && response[recvLength - 2] == (byte) 0x90 && response[recvLength - 1] == (byte) 0x00) {
                        return true;
                    }
                }

            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            audioAgent.setCmdPrefix(true);
        }
    }

    /**
     * Reads the product number through the static SDK. It restarts audio, turns off the prefix and
     * amplitude decoding and lowers the timeout to 1500 ms; the finally restores timeout 3000 and
     * prefix on. The result is empty, never null, when no reply qualifies.
     */
    public static String queryDeviceInfo() {
        StringBuffer PN = new StringBuffer();
        try {
            DovilaSDKInterface.uninitAudio();
            DovilaSDKInterface.initAudio();
            DovilaSDKInterface.setCmdPrefix(false);
            DovilaSDKInterface.setTimeOut(1500);
            DovilaSDKInterface.setEnableAmpDecode(false);
            byte[] response = new byte[300];
            doQueryDeviceInfoByDefault(PN, response);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DovilaSDKInterface.setTimeOut(3000);
            DovilaSDKInterface.setCmdPrefix(true);
        }
        return PN.toString();
    }

    private static void doQueryDeviceInfoByDefault(StringBuffer PN, byte[] response) {
        for (int i = 0; i < 2; i++) {
            int recvLength = DovilaSDKInterface.transCommand(cmd, cmd.length, response);
            // Needs more than two bytes, so some payload comes before the trailing 0x90 0x00. For
            // example, recvLength 10 gives an 8-byte TLV buffer.
            if (recvLength > 2 && response[recvLength - 2] == (byte) 0x90 && response[recvLength - 1] == (byte) 0x00) {
                byte[] tlvResponse = new byte[recvLength - 2];
                System.arraycopy(response, 0, tlvResponse, 0, tlvResponse.length);
                TLV[] tlvs = parser.getTLVs(tlvResponse);
                if (tlvs == null || tlvs.length == 0) {
                    Log.d(TAG, "设备类型不全！");
                } else {
                    // Only the first TLV is used. Its bytes are decoded with the platform charset
                    // and all spaces are removed before appending, and a success ends the retries.
                    if (tlvs != null && tlvs[0].getData() != null && tlvs[0].getData().length > 0) {
                        String type = new String(tlvs[0].getData()).replaceAll(" ", "");
                        PN.append(type);
                        Log.d(TAG, "PN:" + type);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same sequence through an agent. Each transCommand waits up to 1000 ms and then resets the
     * timeout to 3000 itself, and amplitude decoding is left as it is.
     */
    public static String queryDeviceInfo(AudioAgent audioAgent) {
        StringBuffer PN = new StringBuffer();
        try {
            audioAgent.uninitAudio();
            audioAgent.initAudio();
            audioAgent.setCmdPrefix(false);
            byte[] response = new byte[300];
            doQueryDeviceInfo(audioAgent, PN, response);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            audioAgent.setCmdPrefix(true);
        }
        return PN.toString();
    }

    private static void doQueryDeviceInfo(AudioAgent audioAgent, StringBuffer PN, byte[] response) {
        for (int i = 0; i < 2; i++) {
            int recvLength = audioAgent.transCommand(cmd, cmd.length, response, 1000);
            if (recvLength > 2 && response[recvLength - 2] == (byte) 0x90 && response[recvLength - 1] == (byte) 0x00) {
                byte[] tlvResponse = new byte[recvLength - 2];
                System.arraycopy(response, 0, tlvResponse, 0, tlvResponse.length);
                TLV[] tlvs = parser.getTLVs(tlvResponse);
                if (tlvs == null || tlvs.length == 0) {
                    Log.d(TAG, "设备类型不全！");
                } else {
                    if (tlvs != null && tlvs[0].getData() != null && tlvs[0].getData().length > 0) {
                        String type = new String(tlvs[0].getData()).replaceAll(" ", "");
                        PN.append(type);
                        Log.d(TAG, "PN:" + type);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null agent means the built-in SDK is used directly; otherwise the same steps go through
     * the agent. Both send a response-delay command (300) and a pre-length command (100) with a
     * 200 ms timeout, ignore the replies and set pre-length and end length to 100. The finally
     * restores timeout 3000 and prefix on, then uninitialises audio, so audio is left stopped.
     */
    public static void resetDeviceParams(AudioAgent audioAgent) {
        if (audioAgent == null) {
            try {
                DovilaSDKInterface.setEnableAmpDecode(false);
                DovilaSDKInterface.initAudio();
                byte[] cmd = Utils.buildResponseDelayCommand(300);
                byte[] cmd2 = Utils.buildResponsePreLengthCommand(100);
                byte[] response = new byte[300];
                DovilaSDKInterface.setCmdPrefix(false);
                DovilaSDKInterface.setTimeOut(200);
                DovilaSDKInterface.transCommand(cmd, cmd.length, response);
                DovilaSDKInterface.transCommand(cmd2, cmd2.length, response);
                DovilaSDKInterface.setPreLength(100);
                DovilaSDKInterface.setEndLength(100);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DovilaSDKInterface.setTimeOut(3000);
                DovilaSDKInterface.setCmdPrefix(true);
                DovilaSDKInterface.uninitAudio();
            }
        } else {
            try {
                audioAgent.initAudio();
                byte[] cmd = Utils.buildResponseDelayCommand(300);
                byte[] cmd2 = Utils.buildResponsePreLengthCommand(100);
                // One buffer serves both replies, since neither is read.
                byte[] response = new byte[300];
                audioAgent.setCmdPrefix(false);
                audioAgent.transCommand(cmd, cmd.length, response, 200);
                audioAgent.transCommand(cmd2, cmd2.length, response, 200);
                audioAgent.setPreLength(100);
                audioAgent.setEndLength(100);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioAgent.setTimeOut(3000);
                audioAgent.setCmdPrefix(true);
                audioAgent.uninitAudio();
            }
        }
    }

    public static boolean setUpMobileConfig(AudioAgent audioAgent) {
        boolean ret = false;
        if (audioAgent != null) {
            try {
                audioAgent.setCmdPrefix(false);
                // The 10 ms timeout covers only doConfig, whose own finally resets it to 3000.
                // Returns false for a null agent or any failure.
                audioAgent.setTimeOut(10);
                ret = audioAgent.doConfig();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioAgent.setCmdPrefix(true);
                audioAgent.setTimeOut(3000);
            }

        }
        return ret;
    }

}
