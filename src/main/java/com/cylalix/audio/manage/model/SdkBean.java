/*
 * Serializable holder for one scanned SDK: its package name, the names of its target, config and
 * mobile-config classes, and a default-SDK flag. Values are set through the four-argument
 * constructor or the setters, and defaultSDK starts false.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

public class SdkBean implements Serializable {
    /**
     * A fixed UID keeps earlier serialized instances readable after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -6439362076767331133L;

    public SdkBean(String packName, String target, String config,
                   String mobileConfig) {
        super();
        this.packName = packName;
        this.target = target;
        this.config = config;
        this.mobileConfig = mobileConfig;
    }

    /**
     * 扫描到的SDK包名
     */
    private String packName;
    /**
     * SDK的AudioManager类的所属class
     */
    private String target;

    /**
     * SDK的configProperty类的所属class
     */
    private String config;


    /**
     * 对应SDK的MobileConfig所属类
     */

    private String mobileConfig;


    /**
     * 是否是默认SDK
     */
    private boolean defaultSDK = false;


    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Leaves every string null and defaultSDK false.
     */
    public SdkBean() {
        super();
    }

    public String getMobileConfig() {
        return mobileConfig;
    }

    public void setMobileConfig(String mobileConfig) {
        this.mobileConfig = mobileConfig;
    }


    public boolean isDefaultSDK() {
        return defaultSDK;
    }

    public void setDefaultSDK(boolean defaultSDK) {
        this.defaultSDK = defaultSDK;
    }
}
