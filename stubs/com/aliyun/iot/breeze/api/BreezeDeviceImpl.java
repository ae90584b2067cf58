// Replacement for the Breeze SDK's device: messages to the stand-in BLE device (standin.BleWorld)
// with or without its reply, and the device's own messages to every added callback.
package com.aliyun.iot.breeze.api;

import com.aliyun.iot.ble.IChannel;

import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleWorld;

class BreezeDeviceImpl implements IBreezeDevice {

    static final int CODE_NOT_CONNECTED = 1;
    static final int CODE_EMPTY_MESSAGE = 2;
    static final int CODE_NO_REPLY = 3;

    private final BreezeImpl breeze;
    private final String mac;
    private final CopyOnWriteArrayList<OnMessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    private final BleWorld.Link link = this::onDeviceMessage;
    private volatile boolean connected;

    BreezeDeviceImpl(BreezeImpl breeze, String mac) {
        this.breeze = breeze;
        this.mac = mac;
    }

    boolean connect() {
        connected = BleWorld.connect(mac, link);
        return connected;
    }

    void disconnect() {
        connected = false;
        BleWorld.disconnect(mac, link);
    }

    @Override
    public boolean ready() {
        return connected;
    }

    @Override
    public void sendMessage(final byte[] data, final ResponseCallback callback) {
        breeze.worker.execute(() -> {
            int code;
            byte[] reply = null;
            if (!connected) {
                code = CODE_NOT_CONNECTED;
            } else if (data == null || data.length == 0) {
                code = CODE_EMPTY_MESSAGE;
            } else {
                reply = BleWorld.receive(mac, data);
                code = reply == null ? CODE_NO_REPLY : 0;
            }
            breeze.log("send " + mac + " -> code " + code);
            if (callback != null) {
                callback.onResponse(code, reply == null ? new byte[0] : reply);
            }
        });
    }

    @Override
    public void sendMessage(final byte[] data, final IChannel.OperationCallback callback) {
        breeze.worker.execute(() -> {
            if (!connected) {
                if (callback != null) {
                    callback.onOpError(CODE_NOT_CONNECTED, "device " + mac + " not connected");
                }
            } else if (data == null || data.length == 0) {
                if (callback != null) {
                    callback.onOpError(CODE_EMPTY_MESSAGE, "message is empty");
                }
            } else {
                BleWorld.receive(mac, data);
                if (callback != null) {
                    callback.onOpSuccess();
                }
            }
        });
    }

    @Override
    public void addOnMessageCallback(OnMessageCallback callback) {
        if (callback != null) {
            messageCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void removeOnMessageCallback(OnMessageCallback callback) {
        messageCallbacks.remove(callback);
    }

    private void onDeviceMessage(final byte[] message) {
        breeze.worker.execute(() -> {
            for (OnMessageCallback callback : messageCallbacks) {
                callback.onMessage(message);
            }
        });
    }
}
