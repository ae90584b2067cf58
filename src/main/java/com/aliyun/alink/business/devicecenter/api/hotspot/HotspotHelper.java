package com.aliyun.alink.business.devicecenter.api.hotspot;

import android.content.Context;

import com.aliyun.alink.business.devicecenter.PhoneApConfig;

import java.util.List;

/**
 * Entry point of phone-hotspot provisioning for the app. The work is done by PhoneApConfig.
 */
public class HotspotHelper {

    private static final HotspotHelper INSTANCE = new HotspotHelper();

    private HotspotHelper() {
    }

    public static HotspotHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Turns the phone's hotspot off and rejoins the network the phone was on before provisioning.
     */
    public void recoverWiFiConnect(Context context) {
        PhoneApConfig.getInstance().recoverWifiConnect(context);
    }

    public interface ISetupWifiAPListener {
        void onEnable();

        void onFail();
    }

    public interface IPAPDiscoveryListener {
        void onFound(LocalDevice device);
    }

    public interface IGetWiFiListListener {
        void onResult(List<WiFiModel> wifiList);
    }
}
