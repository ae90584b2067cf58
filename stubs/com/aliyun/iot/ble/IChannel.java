// Replacement for the IoT BLE library's channel type: only its operation callback.
package com.aliyun.iot.ble;

public interface IChannel {

    interface OperationCallback {
        void onOpSuccess();

        void onOpError(int code, String message);
    }
}
