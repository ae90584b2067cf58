package com.aliyun.alink.business.devicecenter.api.hotspot;

/**
 * One entry of the Wi-Fi list a device on the hotspot reports.
 */
public class WiFiModel {
    public String ssid;
    public String xssid;
    public String bssid;
    public int rssi;
    public int auth;

    @Override
    public String toString() {
        return "WiFiModel{ssid=" + ssid + ", xssid=" + xssid + ", bssid=" + bssid + ", rssi=" + rssi
                + ", auth=" + auth + "}";
    }
}
