/*
 * Searches the device's Wi-Fi list for the network whose BSSID equals PhoneApConfig.configBssid
 * before switching the device to it. Each run increments the shared tryCount and requests the
 * list, and the callback scans it. The first match is stored in targetWifi, and switchSsid is
 * called. A run that pushes tryCount past 2 stops asking, logs a no-match trace and calls
 * switchSsid anyway. The counter comes from outside, so repeated runs share it.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.api.hotspot.WiFiModel;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 发送配网请求，会重试一次获取回调的wifi列表
 */
class WifiListRetryTask implements Runnable {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;
    /**
     * Shared across runs; it counts how many runs have started.
     */
    final AtomicInteger tryCount;
    final LocalDevice device;
    final String ssid;
    final String password;
    final PhoneApConfig.SwitchApListener listener;

    WifiListRetryTask(PhoneApConfig phoneApConfig, AtomicInteger tryCount, LocalDevice device, String ssid, String password, PhoneApConfig.SwitchApListener callback) {
        this.phoneApConfig = phoneApConfig;
        this.tryCount = tryCount;
        this.device = device;
        this.ssid = ssid;
        this.password = password;
        this.listener = callback;
    }

    @Override
    public void run() {
        tryCount.incrementAndGet();
        // With a fresh counter, the first two runs see 1 and 2 and request the list. The third
        // sees 3, skips the request and traces tryCount 2, the number of requests made.
        if (tryCount.get() > 2) {
            TraceHelper.trackEvent("ALP_phoneApGetWifiListResult", new MapBuilder(2)
                    .put("host", device.ip)
                    .put("code", "-1")
                    .put("msg", "switchAP-getWiFiList-cannotFindMatchWifi")
                    .put("ssid", ssid)
                    .put("bssid", phoneApConfig.configBssid)
                    .put("tryCount", String.valueOf(tryCount.get() - 1))
                    .getMap());
            ALog.d(TAG, "switchAP-getWiFiList try end. switchSsid.");
            // The switch goes ahead without a matched targetWifi, using the same arguments as a
            // match would.
            phoneApConfig.switchSsid(device, ssid, password, device.cipherType, listener);
            return;
        }

        ALog.d(TAG, "switchAP-getWiFiList try " + tryCount.get() + " time.");

        // The run ends without waiting; matching happens in the callback once the list arrives.
        phoneApConfig.getWifiList(new HotspotHelper.IGetWiFiListListener() {
            @Override
            public void onResult(List<WiFiModel> wifiList) {
                matchWifiList(wifiList);
            }
        });
    }

    /**
     * Called from the getWifiList callback. A list with no match just returns, leaving a later run
     * of this task to retry or give up.
     */
    final void matchWifiList(List<WiFiModel> wifiList) {
        if (null == wifiList || wifiList.size() < 0) {
            return;
        }

        for(int i = 0; i < wifiList.size(); i++) {
            WiFiModel tmpWifiModel = wifiList.get(i);
            // An entry matches on BSSID, ignoring case, and must carry an ssid or an xssid. The
            // first match alone is stored in targetWifi and switched to.
            if (null != tmpWifiModel
                    && !TextUtils.isEmpty(tmpWifiModel.bssid)
                    && tmpWifiModel.bssid.equalsIgnoreCase(phoneApConfig.configBssid)
                    && !(TextUtils.isEmpty(tmpWifiModel.ssid) && TextUtils.isEmpty(tmpWifiModel.xssid))) {
                ALog.d(TAG, "find wifiModel=" + tmpWifiModel);
                phoneApConfig.targetWifi = tmpWifiModel;
                TraceHelper.trackEvent("ALP_phoneApGetWifiListResult", new MapBuilder(2)
                        .put("host", device.ip)
                        .put("code", "1")
                        .put("msg", "switchAP-getWiFiList-findMatchWifi")
                        .put("ssid", ssid)
                        .put("bssid", phoneApConfig.configBssid)
                        .put("tryCount", String.valueOf(tryCount.get()))
                        .getMap());
                // The arguments are the same as on the give-up path; a match differs only in
                // having set targetWifi and traced code 1.
                phoneApConfig.switchSsid(device, ssid, password, device.cipherType, listener);
                break;
            }
        }
    }
}
