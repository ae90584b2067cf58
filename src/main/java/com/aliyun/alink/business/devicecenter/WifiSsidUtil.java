package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.aliyun.alink.business.devicecenter.utils.WifiManagerUtil;

public class WifiSsidUtil {
    /**
     * The SSID of the Wi-Fi the phone is on, without the quotes Android adds. Null when not on
     * Wi-Fi.
     */
    public static String getCurrentSsid(Context context) {
        WifiInfo info = new WifiManagerUtil(context).getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
