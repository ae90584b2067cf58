// Replacement for the thing SDK's entry point: started once, holds the one device manager.
package com.aliyun.alink.linksdk.tmp;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linksdk.tmp.api.DeviceManager;
import com.aliyun.alink.linksdk.tmp.api.TmpInitConfig;

public class TmpSdk {

    private static final String TAG = "TmpSdk";

    private static Context sContext;

    /** Starts the SDK; later calls keep the first start. */
    public static synchronized void init(Context context, TmpInitConfig config) {
        if (sContext != null) {
            Log.d(TAG, "init: already started");
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.d(TAG, "init type=" + (config == null ? -1 : config.type));
    }

    public static synchronized boolean isInit() {
        return sContext != null;
    }

    public static DeviceManager getDeviceManager() {
        return DeviceManager.getInstance();
    }
}
