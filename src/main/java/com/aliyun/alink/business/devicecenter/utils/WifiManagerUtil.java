/*
 * Wraps Android's WifiManager for the hotspot flow: the constructor resolves the application
 * context and Wi-Fi service once, and the methods that use them return null or false, or do
 * nothing, when either is missing. Hotspot on and off go through setWifiApEnabled, looked up by
 * reflection, with stopSoftAp tried when turning off fails. restoreWifi and connectWifi then bring
 * the phone back onto Wi-Fi and a saved network. isWifiApEnabled reads the sticky hotspot
 * broadcast rather than asking WifiManager.
 */
package com.aliyun.alink.business.devicecenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aliyun.alink.linksdk.tools.ALog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The phone's Wi-Fi and hotspot, through WifiManager. The hotspot calls are hidden platform
 * methods, reached by reflection; where the platform has none they fail with false.
 */
public class WifiManagerUtil {
    private static final String TAG = "AWSS-WifiManagerUtil";

    /**
     * Key-management index for createWifiApConfig's cipher argument; it is set as a bit in
     * allowedKeyManagement.
     */
    public static final int DEFAULT_AP_CIPHER = WifiConfiguration.KeyMgmt.WPA_PSK;

    private static final String WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Compared with the broadcast's wifi_state extra, whose fallback of 0 never equals it, so a
     * broadcast without the extra reads as disabled.
     */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private final Context context;
    private final WifiManager wifiManager;

    public WifiManagerUtil(Context context) {
        // Only the application context is kept, so an Activity passed in is not held; a null
        // context leaves both fields null.
        this.context = context == null ? null : context.getApplicationContext();
        this.wifiManager = this.context == null ? null : (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * Switches Wi-Fi on when it is off.
     */
    public void prepareWifi() {
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * The hotspot state from the platform's last (sticky) hotspot state broadcast.
     */
    public boolean isWifiApEnabled() {
        if (context == null) {
            return false;
        }
        // A null receiver subscribes to nothing and only returns the last sticky broadcast for the
        // action, or null when none has been sent.
        Intent state = context.registerReceiver(null, new IntentFilter(WIFI_AP_STATE_CHANGED));
        return state != null && state.getIntExtra("wifi_state", 0) == WIFI_AP_STATE_ENABLED;
    }

    public WifiConfiguration createWifiApConfig(String ssid, String password, int cipher, boolean hidden) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.hiddenSSID = hidden;
        // The SSID and key are stored exactly as given, with no quotes added.
        config.allowedKeyManagement.set(cipher);
        return config;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            // Looked up on each call; a missing method, a null wifiManager (invoke on a null
            // target) or a null result unboxed to boolean all end in the catch and return false.
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            ALog.w(TAG, "setWifiApEnabled not supported, e=" + e);
            return false;
        }
    }

    public void stopLocalHotspot() {
        // Failures are only logged, so the caller cannot tell whether the local-only hotspot
        // stopped.
        invokeHidden("stopLocalOnlyHotspot");
    }

    public void disableHotspot() {
        // A null config with false only asks for the hotspot to go off; stopSoftAp is tried only
        // when that reflective call returns false or throws.
        if (!setWifiApEnabled(null, false)) {
            invokeHidden("stopSoftAp");
        }
    }

    /**
     * Wi-Fi on again after the hotspot.
     */
    public void restoreWifi() {
        prepareWifi();
    }

    /**
     * Rejoins a saved network by its (unquoted) SSID.
     */
    public void connectWifi(String ssid) {
        if (wifiManager == null || ssid == null) {
            return;
        }
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) {
            return;
        }
        for (WifiConfiguration network : networks) {
            // Saved networks usually hold the SSID in double quotes, so Home matches a stored
            // "Home"; the plain comparison also catches entries stored without quotes. The first
            // match wins and ends the loop.
            if (("\"" + ssid + "\"").equals(network.SSID) || ssid.equals(network.SSID)) {
                wifiManager.enableNetwork(network.networkId, true);
                wifiManager.reconnect();
                return;
            }
        }
        ALog.w(TAG, "connectWifi no saved network ssid=" + ssid);
    }

    private void invokeHidden(String name) {
        try {
            // Only methods without arguments can be reached this way, and their results are
            // ignored.
            WifiManager.class.getMethod(name).invoke(wifiManager);
        } catch (Exception e) {
            ALog.w(TAG, name + " not supported, e=" + e);
        }
    }
}
