/*
 * Static holder for the GATT UUID strings. Each setter stores one string in a process-wide static
 * field, and the matching getter returns it. A value stays null until its setter runs, so the
 * setters must be called before anything reads the getters. A later set replaces the value for
 * every reader.
 */
package com.cylalix.tyblelib.configs;

/**
 * The GATT UUIDs DeviceBLEApi sets and BleGattCallback looks for.
 */
public class UuidConfig {

    private static String serviceUuid;

    private static String indicateUuid;

    private static String writeUuid;

    private static String notifyUuid;

    private static String descriptorUuid;

    public static void setServiceUuid(String uuid) {
        serviceUuid = uuid;
    }

    public static void setIndicateUuid(String uuid) {
        indicateUuid = uuid;
    }

    public static void setWriteUuid(String uuid) {
        writeUuid = uuid;
    }

    public static void setNotifyUuid(String uuid) {
        notifyUuid = uuid;
    }

    public static void setDescriptorUuid(String uuid) {
        descriptorUuid = uuid;
    }

    public static String getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Returns the value stored by setIndicateUuid, not a separate service value.
     */
    public static String getAltServiceUuid() {
        return indicateUuid;
    }

    public static String getWriteCharacteristicUuid() {
        return writeUuid;
    }

    /**
     * Returns the value stored by setNotifyUuid.
     */
    public static String getReadCharacteristicUuid() {
        return notifyUuid;
    }

    public static String getNotifyDescriptorUuid() {
        return descriptorUuid;
    }

}
