/*
 * Holds process-wide BLE settings in static fields: connect and scan timeouts in milliseconds,
 * defaulting to 12000 and 5000 in the static block, and an enabled flag that starts true.
 */
package com.cylalix.tyblelib.configs;

public class BleConfig {

    private static long connectTimeout;

    private static long scanTimeout;

    // 是否有蓝牙
    private static boolean enabled = true;

    public static long getScanTimeout() {
        return scanTimeout;
    }

    public static void setScanTimeout(long scanTimeout) {
        BleConfig.scanTimeout = scanTimeout;
    }

    static {
        // 连接超时12s
        connectTimeout = 1000 * 12;
        // 扫描超时5s
        scanTimeout = 1000 * 5;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        BleConfig.enabled = enabled;
    }

    public static long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * The setters store any value for the whole process with no range check, so a zero or negative
     * timeout is kept as given.
     */
    public static void setConnectTimeout(long connectTimeout) {
        BleConfig.connectTimeout = connectTimeout;
    }

}
