/*
 * Connects to an audio card reader. With no device info it detects the model itself; otherwise it
 * raises music volume to the maximum and hands off to tryToConnect with 3000. Detection first
 * tries non-default configurations for two device types: it creates an AudioAgent, applies that
 * configuration's settings and reads the product number. When neither configuration exists, it
 * probes the built-in DovilaSDKInterface at 14700 baud, then at 3675 baud, and builds the agent
 * from the default config for the number it reads. The chosen AudioAgent is kept in the static
 * agent field, which setCmdPrefix later uses.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.Baudrate;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.XmlUtil;

public class AudioManager_ICBC extends AudioManager<Boolean, Context, Object> {
    private static String TAG = "AudioManager_ICBC";

    @Override
    protected boolean doConnect(String args) {
        // A null argument means auto-detection. A null or empty configList makes it return false
        // without probing.
        if (args == null) {
            Log.d(TAG, "<><><><><><><><><><>1 deviceInfo:" + args);
            try {
                if (configList != null && configList.size() > 0) {
                    MobileConfig mobileConfig71623 = getConfigByArgs("A10071623");
                    // Each lookup skips default-SDK entries, and either result may be null.
                    MobileConfig mobileConfig71142 = getConfigByArgs("A100071142");
                    if (mobileConfig71623 != null) {
                        Log.e(TAG, "<><><><><><><><><><>71623:");
                        AudioAgent audioAgent = new AudioAgent(mobileConfig71623);
                        AgentUtil.runnableConfigs(audioAgent, mobileConfig71623);
                        // queryDeviceInfo returns an empty string, never null, when nothing is
                        // read, so pn can be compared without a null check.
                        String pn = AgentUtil.queryDeviceInfo(audioAgent);
                        Log.e(TAG, "pn:" + pn);
                        // The agent is stored even when no product number is read.
                        agent = audioAgent;
                        if (pn.equals("A10071623")) {
                            AgentUtil.setUpMobileConfig(audioAgent);
                        } else if (pn.equals("A100071142") && mobileConfig71142 != null) {
                            audioAgent.uninitAudio();
                            audioAgent = new AudioAgent(mobileConfig71142);
                            audioAgent.initAudio();
                            AgentUtil.setUpMobileConfig(audioAgent);
                            agent = audioAgent;
                        }
                        // Success means any non-empty product number, even one matching neither
                        // type.
                        return !pn.equals("");
                    } else if (mobileConfig71142 != null) {
                        Log.e(TAG, "<><><><><><><><><><>71142:");
                        AudioAgent audioAgent = new AudioAgent(mobileConfig71142);
                        AgentUtil.runnableConfigs(audioAgent, mobileConfig71142);
                        String pn = AgentUtil.queryDeviceInfo(audioAgent);
                        Log.e(TAG, "pn:" + pn);
                        agent = audioAgent;
                        // Unlike the branch above, this path never calls setUpMobileConfig.
                        return !pn.equals("");
                    } else {
                        Log.e(TAG, "<><><><><><><><><><>default:");
                        // With no matching configs, the built-in SDK is driven directly before any
                        // agent exists.
                        DovilaSDKInterface.setMinAvailableAmplitude(3000);
                        DovilaSDKInterface.setEnableAmpDecode(false);
                        boolean ret = DovilaSDKInterface.changeBaudrate(Baudrate.BAUD_RATE_14700);
                        if (ret) {
                            Log.e(TAG, "<><><><><><><><><><>14700:");
                            String pn = AgentUtil.queryDeviceInfo();
                            if (pn != null) {
                                // The config comes from whatever pn was read, including an empty
                                // string, so agent is replaced even when detection finds nothing.
                                MobileConfig config = XmlUtil.getDefaultDeviceConfig(configList, pn);
                                agent = new AudioAgent(config);
                                try {
                                    agent.setEnableAmpDecode(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // 未识别到设备时继续尝试3675波特率
                                if (!pn.equals("")) {
                                    return true;
                                }
                            }
                        }
                        // Reached when the switch to 14700 fails or its query returns an empty
                        // string. If this switch also fails, any agent built from that empty
                        // result stays stored and false is returned.
                        ret = DovilaSDKInterface.changeBaudrate(Baudrate.BAUD_RATE_3675);
                        if (ret) {
                            Log.e(TAG, "<><><><><><><><><><>3675:");
                            String pn = AgentUtil.queryDeviceInfo();
                            if (pn != null) {
                                MobileConfig config = XmlUtil.getDefaultDeviceConfig(configList, pn);
                                agent = new AudioAgent(config);
                                try {
                                    agent.setEnableAmpDecode(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return !pn.equals("");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during detection, such as a number parsed from a bad config
                // string, ends in false.
                e.printStackTrace();
            }
            return false;
        } else {
            Log.e(TAG, "<><><><><><><><><><>else deviceInfo:" + args);
            // Sets STREAM_MUSIC to its maximum without UI flags before connecting; ctx must
            // already be set here.
            android.media.AudioManager audioManager = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
            return tryToConnect(args, 3000);
        }
    }

    /**
     * Linear scan that returns the first entry whose device type equals o and is not the default
     * SDK. It returns null when the list is null or nothing matches, and later duplicates are
     * never reached.
     */
    protected MobileConfig getConfigByArgs(String o) {
        if (configList != null) {
            for (int i = 0; i < configList.size(); i++) {
                MobileConfig mobileConfig = configList.get(i);
                if (mobileConfig.getDeviceType() != null) {
                    if (mobileConfig.getDeviceType().equals(o)
                            && !mobileConfig.isDefaultSDK()) {
                        return mobileConfig;
                    }
                }
            }
        }
        return null;
    }

    public static void setCmdPrefix(boolean isCmdPrefix) {
        // Does nothing while agent is null.
        if (agent != null) {
            agent.setCmdPrefix(isCmdPrefix);
        }
    }

}
