// Replacement for the push SDK's service: registers with the push server stand-in on a worker
// thread, answers on the main thread, and turns each push the server delivers to this device into
// a broadcast to the app's MessageReceiver.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.PushWorld;

class CloudPushServiceImpl implements CloudPushService {

    private static final String TAG = "CloudPushService";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Context context;
    private volatile String authCode;
    private volatile String deviceId = "";

    /** Binds the service to the app; another app (a new process) starts unregistered. */
    void attach(Context appContext) {
        if (context != null && context != appContext) {
            deviceId = "";
        }
        context = appContext;
    }

    @Override
    public void setSecurityGuardAuthCode(String code) {
        authCode = code;
    }

    @Override
    public void register(Context ctx, final CommonCallback callback) {
        attach(ctx.getApplicationContext());
        final String code = authCode;
        worker.execute(() -> {
            if (TextUtils.isEmpty(code)) {
                post(() -> callback.onFailed("10001", "security guard auth code not set"));
                return;
            }
            final String id = PushWorld.register(deviceId, code, this::deliver);
            deviceId = id;
            Log.i(TAG, "registered, deviceId=" + id);
            post(() -> callback.onSuccess(id));
        });
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /** The push server's part: a push for this device arrived. */
    private void deliver(final Map<String, String> push) {
        post(() -> {
            Intent intent = new Intent(MessageReceiver.ACTION_RECEIVE);
            intent.setPackage(context.getPackageName());
            for (Map.Entry<String, String> e : push.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            context.sendBroadcast(intent);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
