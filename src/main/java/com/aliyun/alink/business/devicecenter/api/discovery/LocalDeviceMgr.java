package com.aliyun.alink.business.devicecenter.api.discovery;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.CloudDiscoverChain;
import com.aliyun.alink.business.devicecenter.ContextHolder;
import com.aliyun.alink.business.devicecenter.DeviceToken;
import com.aliyun.alink.business.devicecenter.DiscoveryListenerAdapter;
import com.aliyun.alink.business.devicecenter.EnrolleeDeviceCache;
import com.aliyun.alink.business.devicecenter.IDiscoverChain;
import com.aliyun.alink.business.devicecenter.LocalDeviceDiscoverer;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Device discovery for the app: devices on the local network and, from the cloud, devices waiting
 * for provisioning (enrollees); and the bind token of a local device.
 */
public class LocalDeviceMgr {
    private static final String TAG = "AWSS-LocalDeviceMgr";
    private static final LocalDeviceMgr INSTANCE = new LocalDeviceMgr();
    private static final int DEFAULT_TOKEN_TIMEOUT = 10000;

    private LocalDeviceDiscoverer lanDiscoverer;
    private IDiscoverChain cloudChain;
    private DiscoveryListenerAdapter adapter;
    private final List<DeviceInfo> lanDevices = new ArrayList<>();

    private LocalDeviceMgr() {
    }

    public static LocalDeviceMgr getInstance() {
        return INSTANCE;
    }

    /**
     * Runs both searches until stopDiscovery. Each local device is reported once through
     * onLocalDeviceFound; each cloud poll that lists enrollees reports them through
     * onEnrolleeDeviceFound. Callbacks run on the main thread.
     */
    public synchronized void startDiscovery(Context context, final IDiscoveryListener listener) {
        ALog.d(TAG, "startDiscovery");
        stopDiscovery();
        if (ContextHolder.getInstance().getContext() == null) {
            ContextHolder.getInstance().setContext(context);
        }
        synchronized (lanDevices) {
            lanDevices.clear();
        }
        EnrolleeDeviceCache.getInstance().clearCache();
        adapter = new DiscoveryListenerAdapter(new IDeviceDiscoveryListener() {
            @Override
            public void onDeviceFound(DiscoveryType discoveryType, List<DeviceInfo> devices) {
                if (listener == null || devices == null) {
                    return;
                }
                if (discoveryType == DiscoveryType.CLOUD_ENROLLEE_DEVICE) {
                    listener.onEnrolleeDeviceFound(devices);
                    return;
                }
                for (DeviceInfo device : devices) {
                    synchronized (lanDevices) {
                        lanDevices.add(device);
                    }
                    listener.onLocalDeviceFound(device);
                }
            }
        });
        lanDiscoverer = new LocalDeviceDiscoverer(true);
        lanDiscoverer.startDiscover(adapter);
        cloudChain = new CloudDiscoverChain(new HashMap());
        cloudChain.startDiscover(adapter);
    }

    /** Stops both searches; no callback of the stopped discovery arrives afterwards. */
    public synchronized void stopDiscovery() {
        ALog.d(TAG, "stopDiscovery");
        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }
        if (lanDiscoverer != null) {
            lanDiscoverer.stopDiscover();
            lanDiscoverer = null;
        }
        if (cloudChain != null) {
            cloudChain.stopDiscover();
            cloudChain = null;
        }
    }

    /** The local devices reported by the last discovery. */
    public List<DeviceInfo> getLanDevices() {
        synchronized (lanDevices) {
            return new ArrayList<>(lanDevices);
        }
    }

    /**
     * Asks a device found on the local network for its bind token. onSuccess gets the token;
     * onFail gets the reason when the device is not among the local devices found, when it
     * answers without a valid token, or when no answer comes within timeout ms.
     */
    public void getDeviceToken(Context context, String productKey, String deviceName, int timeout,
                               IOnDeviceTokenGetListener listener) {
        ALog.d(TAG, "getDeviceToken pk=" + productKey + ", dn=" + deviceName);
        DeviceInfo device = null;
        for (DeviceInfo info : getLanDevices()) {
            if (TextUtils.equals(info.productKey, productKey) && TextUtils.equals(info.deviceName, deviceName)) {
                device = info;
            }
        }
        final TokenRequest tokenRequest = new TokenRequest(listener);
        if (device == null) {
            tokenRequest.finish(null, "deviceNotFound");
            return;
        }
        tokenRequest.send(device, timeout > 0 ? timeout : DEFAULT_TOKEN_TIMEOUT);
    }

    /** Parses a token reply's data; null when it holds no valid token. */
    static DeviceToken parseToken(String data) {
        DeviceToken token = JSON.parseObject(data, DeviceToken.class);
        if (token == null || TextUtils.isEmpty(token.getToken()) || !token.isValid()) {
            return null;
        }
        return token;
    }

    static JSONObject replyData(String payload) {
        JSONObject reply = JSON.parseObject(payload);
        return reply == null || !"200".equals(reply.getString("code")) ? null : reply.getJSONObject("data");
    }
}
