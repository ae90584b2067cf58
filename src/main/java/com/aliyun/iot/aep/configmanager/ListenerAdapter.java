/*
 * Forwards needUIThread and onConfigChanged unchanged to the wrapped IOnConfigChangedListener.
 * CallbackDispatcher calls onConfigChanged on the main thread.
 */
package com.aliyun.iot.aep.configmanager;

class ListenerAdapter {
    private final SimpleConfigManager.IOnConfigChangedListener listener;

    ListenerAdapter(SimpleConfigManager.IOnConfigChangedListener listener) {
        this.listener = listener;
    }

    boolean needUIThread() {
        return listener.needUIThread();
    }

    void onConfigChanged(String value) {
        listener.onConfigChanged(value);
    }
}
