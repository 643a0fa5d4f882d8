/*
 * Wraps one of several device transports behind the ICommunication interface and forwards its
 * calls to it. init picks the transport from the first argument (audio, Bluetooth, BLE or USB),
 * builds it and initialises it. connect, transCommand, cancel, disConnect and callMethod then
 * delegate to that instance. Until init creates a transport, those calls return false or an error
 * code, so init must come first.
 */
package com.cylalix.device.inter;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.DeviceBLEApi;
import com.cylalix.usb.manage.USBManage;

public class AndroidDeviceApi<T, V, D> implements ICommunication<Boolean, Context, Object> {

    /**
     * The active transport, replaced on each init call; null until a recognised device type is
     * given.
     */
    private ICommunication<Boolean, Context, Object> target = null;
    private Context context = null;
    private static int NOT_INIT_ERROR = -15;

    @Override
    public Boolean init(Context context, Object... args) {
        // Any previous transport is disconnected and dropped before the arguments are checked, so
        // a later init with empty or unknown arguments leaves no transport.
        if (target != null) {
            target.disConnect();
            target = null;
        }
        this.context = context;
        if (args == null || args.length == 0) {
            return false;
        }
        if ("AudioDevice".equals(args[0])) {
            // The ICBC audio driver is chosen only when a second argument equals "ICBC_DRIVER";
            // otherwise the default audio manager is created below.
            if (args.length >= 2 && args[1]!=null && args[1].equals("ICBC_DRIVER")) {
                target = new AudioManager_ICBC();
            }
            if (target == null) {
                target = new AudioManager<>();
            }
            // Audio and BLE transports get an empty string instead of the caller's arguments,
            // while Bluetooth and USB receive the whole array, including the device-type name at
            // index 0.
            return target.init(context, "");
        } else if ("BlueToothDevice".equals(args[0])) {
            target = new BlueToothManage<>();
            return target.init(context, args);
        } else if ("BleDevice".equals(args[0])) {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;//Android SDK版本号
            String version = android.os.Build.VERSION.RELEASE;
            System.out.println("检测到Android SDK版本号:" + sdkVersion +
                    "\n系统版本:" + version);
            // API levels below 18 are rejected before any BLE object is created, leaving target
            // null.
            if (sdkVersion < 18) {
                System.out.println("当前系统版本不支持BLE");
                return false;
            }
            target = new DeviceBLEApi();
            return target.init(context, "");
        } else if ("USBDevice".equals(args[0])) {
            target = new USBManage<>();
            return target.init(context, args);
        }
        return false;
    }

    @Override
    public boolean connect(Object address) {
        if (target != null) {
            return target.connect(address);
        }
        return false;
    }

    @Override
    public boolean disConnect() {
        if (target != null) {
            return target.disConnect();
        }
        return false;
    }

    @Override
    public int transCommand(byte[] send, int timeout, byte[] recv, long timeoutMill) {
        if (target != null) {
            return target.transCommand(send, timeout, recv, timeoutMill);
        }
        // Without a transport, transCommand returns -15 instead of a transfer result.
        return NOT_INIT_ERROR;
    }

    @Override
    public boolean cancel() {
        if (target != null) {
            return target.cancel();
        }
        return false;
    }

    @Override
    public Object callMethod(Object... args) {
        if (target != null) {
            return target.callMethod(args);
        }
        return false;
    }

    public static void main(String[] args) {
    }


    /**
     * Gives callers the underlying transport for methods outside ICommunication; null when no
     * transport is set.
     */
    public Object getDelegate() {
        return target;
    }
}
