/*
 * Turns Android GATT callbacks for one device link into state on the shared DeviceBLEApi object. A
 * successful connect starts service discovery. Discovery picks the notify and write
 * characteristics under either accepted service UUID, enables notifications locally and passes the
 * descriptor write to a DescriptorWriteThread, which retries until onDescriptorWrite sets
 * connected. Incoming notifications go through handleData, which drops wait frames, refreshes
 * sendTime and builds one response frame across notifications in response, responseData,
 * responseOffset and responseLength. When the response is complete it sets responseReady.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.configs.UuidConfig;
import com.cylalix.tyblelib.utils.CcidUtils;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

class BleGattCallback extends BluetoothGattCallback {

    /**
     * Shared session state: DescriptorWriteThread reads and writes the same busy, connected,
     * servicesReady and gatt fields from its own thread.
     */
    final DeviceBLEApi api;

    BleGattCallback(DeviceBLEApi api) {
        this.api = api;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(api.logTag, "onConnectionStateChange : " + status + "  newState : " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(api.logTag, "device connected.");
                //开始发现蓝牙设备提供的服务和特征
                api.gatt.discoverServices();
                // servicesReady is set once discovery is requested, not when it finishes;
                // DescriptorWriteThread treats this flag plus a non-null gatt as "link still up".
                api.servicesReady = true;
            } else {
                Log.d(api.logTag, "operation completed failed.");
                Log.d(api.logTag, "status:" + status);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(api.logTag, "device disconnected.");
                // A clean disconnect resets every flag and closes the gatt. Setting gatt to null
                // also ends DescriptorWriteThread's loops through their gatt == null check.
                api.connecting = false;
                api.servicesReady = false;
                api.connected = false;
                api.gatt.close();
                api.gatt = null;
            } else {
                Log.d(api.logTag, "operation completed failed.");
                // A link lost with an error status (out of range, say) is gone too.
                api.servicesReady = false;
                // On this path connecting stays as it was, and gatt is neither closed nor cleared.
                api.connected = false;
            }
        }
    }

    //服务发现完成后的回调
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(api.logTag, "onServicesDiscovered method involked.");
		/*
		 * 遍历该设备的所有服务和特征
		 */
        for (Iterator<BluetoothGattService> iterator = gatt
                .getServices().iterator(); iterator.hasNext();) {
            BluetoothGattService service = iterator.next();
            // UUIDs are compared as strings ignoring case, so either the primary or the alternate
            // service can supply the characteristics. If both are present, the one later in
            // getServices order overwrites the fields.
            if (service.getUuid().toString().equalsIgnoreCase(UuidConfig.getServiceUuid())
                    || service.getUuid().toString().equalsIgnoreCase(UuidConfig.getAltServiceUuid())) {
                for (Iterator<BluetoothGattCharacteristic> iterator2 = service.getCharacteristics().iterator(); iterator2.hasNext();) {
                    // notifyChar and writeChar are not cleared before this loop, so values already
                    // on api stay when this discovery finds no match.
                    BluetoothGattCharacteristic character = iterator2.next();
                    //读特征
                    if (character.getUuid().toString().equalsIgnoreCase(UuidConfig.getReadCharacteristicUuid())) {
                        api.notifyChar = character;
                    } else if (character.getUuid().toString().
                            equalsIgnoreCase(UuidConfig.getWriteCharacteristicUuid())) {
                        //写特征
                        api.writeChar = character;
                    }
                }
            }
        }
        //如果找到了读写特征
        if (api.notifyChar != null && api.writeChar != null) {
            System.out.println("找到的readCharacteristic:"
                    + api.notifyChar.getUuid().toString());
            System.out.println("找到的writeCharacteristic:"
                    + api.writeChar.getUuid().toString());
            // 第一步，必须打开这个读取开关，才能处理下面的接收方法onCharacteristicChanged中的数据
            api.gatt.setCharacteristicNotification(api.notifyChar, true);
            // 第二步， 开启通知描述
            try {
                BluetoothGattDescriptor bluetoothGattDescriptor = api.notifyChar
                        .getDescriptor(UUID
                                .fromString(UuidConfig.getNotifyDescriptorUuid()));
                // The descriptor value is only set locally here; the write to the device is made
                // by the thread, which repeats it until api.connected turns true.
                if (bluetoothGattDescriptor != null) {
                    bluetoothGattDescriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    new DescriptorWriteThread(this, bluetoothGattDescriptor)
                            .start();
                } else {
                    Log.e(api.logTag, "descriptor is null");
                    // With no notify descriptor, the link counts as connected with notifications
                    // enabled only on the local side.
                    api.connected = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        } else {
            Log.e(api.logTag, "未找到符合要求的读写特征");
            // Reached when either characteristic is still null after the scan.
            api.connectFailed = true;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        // handleData may shift bytes down inside this same array while stripping wait frames.
        handleData(value, value.length);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
		/*
		 * 这个内部方法，打开notify开关后缺不管是否成功，都回更改状态为非忙
		 */
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.logTag, "descriptor write failed.");
        } else {
            api.connected = true;
            Log.i(api.logTag, "DescriptorWrite successfully");
        }
        // busy is cleared on failure as well as success so DescriptorWriteThread's wait ends at
        // once. Only success sets connected, which stops its retries.
        api.busy = false;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Cleared before the status check, so a failed write releases writePending too.
        api.writePending = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.logTag, "数据发送失败");
            return;
        }
        Log.d(api.logTag, "成功发送数据段:" + HexBytesUtils.bytesToHexString(characteristic.getValue()));
    }

    /**
     * responseLength == 0 marks the start of a new response: that chunk's header supplies the
     * payload length, and each chunk is appended at responseOffset. Example: the header says 5, so
     * response is 15 bytes; chunks of 12 and 3 bytes bring the offset to 15, and 15 - 10 = 5
     * completes it. responseData then receives bytes 10 to 14. This method never resets
     * responseLength or responseOffset.
     */
    private void handleData(byte[] receivData, int datalength) {
        byte[] data = receivData;
        Log.d(api.logTag, "收到数据:" + HexBytesUtils.bytesToHexString(data));
        // A wait frame is 10 bytes whose byte 0 and byte 7 are 0x80. Each one leading a longer
        // notification is removed by shifting the rest down in place, so 25 bytes with one wait
        // frame in front leave 15.
        while (datalength > CcidUtils.HEADER_LENGTH && data[0] == (byte) 0x80
                && data[7] == (byte) 0x80) {
            Log.d(api.logTag, "收到等待帧!");
            api.sendTime = SystemClock.elapsedRealtime();
            datalength -= CcidUtils.HEADER_LENGTH;
            System.arraycopy(data, CcidUtils.HEADER_LENGTH, data, 0,
                    datalength);
        }
        // After stripping, a remainder of exactly one 80..80 header is a lone wait frame and
        // carries no data.
        if (datalength == CcidUtils.HEADER_LENGTH && data[0] == (byte) 0x80
                && data[7] == (byte) 0x80) {
            // 80...80 当作是等待帧
            Log.d(api.logTag, "收到等待帧!");
            api.sendTime = SystemClock.elapsedRealtime();
            return;
        } else if (datalength == CcidUtils.HEADER_LENGTH && data[0] == (byte) 0x81) {
            Log.d(api.logTag, "收到停止帧!");
            // The 81 reply is handed on whole, header included, for cancel() to test.
            api.response = api.responseData = Arrays.copyOf(data, datalength);
            api.responseLength = datalength;
            api.responseReady = true;
        } else {
            if (api.responseLength == 0) {
                if (datalength < CcidUtils.HEADER_LENGTH) {
                    Log.e(api.logTag, "响应帧头长度不足:" + datalength);
                    return;
                }
                // parseResponseLength returns -1 unless byte 0 is 0x80. The upper bound keeps
                // length + HEADER_LENGTH from overflowing int in the allocation below.
                int length = CcidUtils.parseResponseLength(data);
                if (length < 0 || length > Integer.MAX_VALUE - CcidUtils.HEADER_LENGTH) {
                    Log.e(api.logTag, "响应数据长度无效:" + length);
                    return;
                }
                api.responseLength = length;
                api.response = new byte[api.responseLength + CcidUtils.HEADER_LENGTH];
                // responseLength 是去除前10字节头部的数据长度
                Log.d(api.logTag, "收到的回复数据长度:" + (api.responseLength + CcidUtils.HEADER_LENGTH));
            }
            // A chunk that would run past the allocated frame is dropped, and the partial response
            // is left as it is.
            if (api.response == null || datalength < 0 || api.responseOffset < 0
                    || datalength > api.response.length - api.responseOffset) {
                Log.e(api.logTag, "收到的数据超出响应长度");
                return;
            }
            System.arraycopy(data, 0, api.response, api.responseOffset, datalength);
            api.responseOffset += datalength;
            // The header counts toward responseOffset but not toward responseLength.
            if (api.responseOffset - CcidUtils.HEADER_LENGTH == api.responseLength) {
                Log.d(api.logTag, "recevData:" + HexBytesUtils.bytesToHexString(api.response));
                // For a header announcing length 0, the 10-byte header alone completes the frame:
                // responseReady is set but responseData keeps its previous value.
                if (api.responseLength > 0) {
                    api.responseData = new byte[api.responseLength];
                    System.arraycopy(api.response, CcidUtils.HEADER_LENGTH,
                            api.responseData, 0, api.responseLength);
                    Log.d(api.logTag, "接收到设备返回:" + HexBytesUtils.bytesToHexString(api.responseData));
                }
                Log.d(api.logTag, "数据接收完成");
                api.responseReady = true;
            }
        }
    }

}
