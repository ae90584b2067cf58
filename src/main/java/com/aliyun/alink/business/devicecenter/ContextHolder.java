package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.linksdk.tools.ALog;

/**
 * Keeps the context the add-device flow started with, and delivers results on the main thread.
 */
public class ContextHolder {
    private static final String TAG = "AWSS-ContextHolder";
    private static final ContextHolder instance = new ContextHolder();

    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context == null ? null : context.getApplicationContext();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Hands the result to its callback on the main thread. A result without a callback is only
     * logged.
     */
    public void notifyResult(final ProvisionResult result) {
        if (result == null || result.callback == null) {
            ALog.w(TAG, "notifyResult no callback, result dropped.");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                result.callback.onResult(result);
            }
        });
    }
}
