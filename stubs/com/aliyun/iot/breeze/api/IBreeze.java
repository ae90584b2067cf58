// Replacement for the Breeze SDK's client interface: scanning and opening/closing BLE devices.
package com.aliyun.iot.breeze.api;

import com.aliyun.iot.breeze.BreezeDeviceDescriptor;

public interface IBreeze {

    void configure(Config config);

    void startLeScan(LeScanCallBack callback);

    void stopLeScan(LeScanCallBack callback);

    void open(boolean autoConnect, BreezeDeviceDescriptor descriptor, ConnectionCallback callback);

    void open(boolean autoConnect, String mac, ConnectionCallback callback);

    void close(BreezeDeviceDescriptor descriptor, ConnectionCallback callback);

    void close(String mac, ConnectionCallback callback);

    interface LeScanCallBack {
        void onLeScan(BreezeDeviceDescriptor descriptor, int rssi, byte[] scanRecord);
    }

    /** state is a BluetoothProfile.STATE_* value, status a BluetoothGatt.GATT_* value. */
    interface ConnectionCallback {
        void onConnectionStateChange(IBreezeDevice device, int state, int status);
    }
}
