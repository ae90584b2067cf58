// Replacement for the Breeze SDK's device interface: one opened BLE device.
package com.aliyun.iot.breeze.api;

import com.aliyun.iot.ble.IChannel;

public interface IBreezeDevice {

    boolean ready();

    void sendMessage(byte[] data, ResponseCallback callback);

    void sendMessage(byte[] data, IChannel.OperationCallback callback);

    void addOnMessageCallback(OnMessageCallback callback);

    void removeOnMessageCallback(OnMessageCallback callback);

    /** code 0 with the device's reply, else an error code with no bytes. */
    interface ResponseCallback {
        void onResponse(int code, byte[] data);
    }

    interface OnMessageCallback {
        void onMessage(byte[] data);
    }
}
