package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * Hears the device-info notifications of devices joining the phone's hotspot, so a device that
 * joins after the discovery query is found too. A new device goes to the listener through
 * PhoneApConfig's handler (event 3), as the query's replies do.
 */
class DeviceInfoNotifyHandler implements IAlcsCoAPResHandler {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final HotspotHelper.IPAPDiscoveryListener listener;

    DeviceInfoNotifyHandler(HotspotHelper.IPAPDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecRequest(AlcsCoAPContext context, AlcsCoAPRequest request) {
        if (request == null || TextUtils.isEmpty(request.getPayloadString())) {
            return;
        }
        try {
            JSONObject payload = JSONObject.parseObject(request.getPayloadString());
            LocalDevice device = payload == null ? null : payload.getObject("params", LocalDevice.class);
            if (device == null || TextUtils.isEmpty(device.productKey)) {
                return;
            }
            PhoneApConfig phoneApConfig = PhoneApConfig.getInstance();
            if (!phoneApConfig.addDiscoveredDevice(device)) {
                phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_DISCOVERY, device);
            }
        } catch (Exception e) {
            ALog.w(TAG, "device info notify parse exception=" + e);
        }
    }
}
