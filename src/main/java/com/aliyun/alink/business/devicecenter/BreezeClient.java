/*
 * Provides one shared client through a lazily loaded holder class, with a one-time init that
 * rejects a null context and only logs a warning on repeat calls.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.Context;

import com.aliyun.alink.linksdk.tools.ALog;

public class BreezeClient {
    private boolean initialized = false;


    private BreezeClient() {
    }

    public static BreezeClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE only when this holder is first used, which happens in getInstance.
     */
    static class InstanceHolder {
        private static final BreezeClient INSTANCE = new BreezeClient();
    }

    public void init(Context context) {
        if (context == null) {
            throw new RuntimeException("Context is null.");
        }
        if (initialized) {
            ALog.w(TAG, "BreezeClient has been inited.");
            return;
        }


        initialized = true;
    }

    private static final String TAG = "BreezeClient";
}
