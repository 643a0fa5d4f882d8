package com.cylalix.audio.manage.model;

/**
 * 读卡器启动波特率
 *
 */
public class Baudrate {
    /**
     * 3675波特率
     */
    public static final int BAUD_RATE_3675 = 0;
    /**
     * 4900波特率
     */
    public static final int BAUD_RATE_4900 = 1;
    /**
     * 8820波特率
     */
    public static final int BAUD_RATE_8820 = 2;
    /**
     * 14700波特率
     */
    public static final int BAUD_RATE_14700 = 3;
}
