/*
 * Watches connectivity broadcasts during phone-AP provisioning to see whether the phone has
 * rejoined the target network. When the active Wi-Fi's SSID matches PhoneApConfig.targetSsid, it
 * clears configInProgress. Unless listening already succeeded, it then starts listening for the
 * device's provisioning result. A Wi-Fi connection to any other network triggers one reconnect
 * while configInProgress is set, and only a trace event once that flag is clear. The receiver
 * reads and writes flags owned by PhoneApConfig.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;

/**
 * 切换 ssid 成功回调广播监听器
 */
class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    /**
     * Refreshed on every qualifying broadcast; they only hold the latest lookups.
     */
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    WifiManager wifiManager;

    final PhoneApConfig phoneApConfig;
    final ConfigParams configParams;
    final ConfigCallback callback;

    ConnectivityReceiver(PhoneApConfig phoneApConfig, ConfigParams configParams, ConfigCallback callback) {
        super();
        this.phoneApConfig = phoneApConfig;
        this.configParams = configParams;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ALog.d(TAG, "connectBroadCastRecv, onReceive()");
        // Broadcasts missing a context, intent or action are ignored, as is any action other than
        // CONNECTIVITY_ACTION.
        if (null == context || null == intent || null == intent.getAction()) {
            return;
        }
        if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null == connectivityManager) {
            return;
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an available Wi-Fi network is examined; mobile data or no network just logs.
        if(null != networkInfo &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable()) {

            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager || null == wifiManager.getConnectionInfo() || null == configParams) {
                return;
            }

            ALog.d(TAG, "WIFI " + wifiManager.getConnectionInfo().getSSID() + ",startSsid="
                    + phoneApConfig.targetSsid + " connected. reconnectTry="
                    + phoneApConfig.configInProgress + ", getProvisionOverDeviceInfoStarted="
                    + phoneApConfig.listenConfigSucceeded);
            // Android returns the SSID wrapped in double quotes, so targetSsid is quoted before
            // comparing; a targetSsid of HomeNet matches only "HomeNet" with quotes.
            if ((!TextUtils.isEmpty(wifiManager.getConnectionInfo().getSSID()))
                    && wifiManager.getConnectionInfo().getSSID().equals("\"" + phoneApConfig.targetSsid + "\"")) {
                // Cleared so a later broadcast for another network does not start a reconnect.
                phoneApConfig.configInProgress = false;
                if (!phoneApConfig.listenConfigSucceeded) {
                    // 应用开始获取设备的配网结果
                    phoneApConfig.startListenConfigSuccess(configParams, callback);
                }
            } else {
                if (phoneApConfig.configInProgress) {
                    // 恢复原来网络
                    phoneApConfig.reconnectWifi(phoneApConfig.targetSsid);
                    phoneApConfig.configInProgress = false;
                } else {
                    TraceHelper.trackEvent("ALP_phoneApRecoverWifiResult", new MapBuilder(2)
                            .put("code", "-1")
                            .put("msg", "recoverWifiRetryFailed")
                            .getMap());
                }
            }
        } else {
            ALog.d(TAG, "WIFI disConnected or not wifi.");
        }
    }
}
