// Replacement for the push SDK's service: registers this device with the push server.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    void setSecurityGuardAuthCode(String authCode);

    /** Registers with the push server; success gives the push device id (on the main thread). */
    void register(Context context, CommonCallback callback);

    /** The push device id; empty until registered. */
    String getDeviceId();
}
