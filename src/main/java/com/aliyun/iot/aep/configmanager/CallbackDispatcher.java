package com.aliyun.iot.aep.configmanager;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a changed config to its listener on the main thread.
 */
class CallbackDispatcher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    void dispatch(final ConfigEntry entry) {
        final String value = entry.value;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                entry.listenerAdapter.onConfigChanged(value);
            }
        });
    }
}
