// Replacement for the push SDK's entry point: one CloudPushService for the app.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {

    private static CloudPushServiceImpl service;

    private PushServiceFactory() {
    }

    public static synchronized void init(Context context) {
        getService().attach(context.getApplicationContext());
    }

    public static CloudPushService getCloudPushService() {
        return getService();
    }

    private static synchronized CloudPushServiceImpl getService() {
        if (service == null) {
            service = new CloudPushServiceImpl();
        }
        return service;
    }
}
