/*
 * Turns hotspot state broadcasts into messages for a PhoneApConfig. It records whether the hotspot
 * is up in hotspotEnabled and queues the setup-enable or setup-fail message on that config's
 * messageHandler.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aliyun.alink.linksdk.tools.ALog;

/**
 * Watches the phone's hotspot after setupWifiAP2 switched it on: enabled (13) reports onEnable,
 * failed (14) reports onFail, through PhoneApConfig's handler.
 */
class ApStateReceiver extends BroadcastReceiver {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;

    ApStateReceiver(PhoneApConfig phoneApConfig) {
        this.phoneApConfig = phoneApConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which matches neither branch, so such broadcasts and any
        // other states are only logged.
        int state = intent.getIntExtra("wifi_state", 0);
        ALog.d(TAG, "ap state changed, state=" + state);
        if (state == 13) {
            phoneApConfig.hotspotEnabled = true;
            phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SETUP_ENABLE, null);
        } else if (state == 14) {
            phoneApConfig.hotspotEnabled = false;
            phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SETUP_FAIL, "setupWifiApFailed");
        }
    }
}
