/*
 * Handles each incoming CoAP report on its own: the params object is bound to LocalDevice and
 * converted through DeviceInfo.convertLocalDevice, and each non-null result goes to the
 * LocalDeviceListener. Unlike LocalDeviceResHandler, it does not log on receipt.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * Old phone-AP flow: hears the reports devices send once they joined a network
 * ({"params":{productKey, deviceName, ...}}) and hands each to the listener.
 */
class ProvisionOverListener implements IAlcsCoAPResHandler {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    /**
     * Must be non-null; onRecRequest calls it without checking.
     */
    final LocalDeviceListener listener;

    ProvisionOverListener(LocalDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecRequest(AlcsCoAPContext context, AlcsCoAPRequest request) {
        // Null requests and empty payloads are ignored.
        if (request == null || TextUtils.isEmpty(request.getPayloadString())) {
            return;
        }
        try {
            JSONObject payload = JSONObject.parseObject(request.getPayloadString());
            // A payload without params gives a null device, which goes to convertLocalDevice as it
            // is.
            LocalDevice device = payload == null ? null : payload.getObject("params", LocalDevice.class);
            DeviceInfo info = DeviceInfo.convertLocalDevice(device);
            if (info != null) {
                listener.onLocalDeviceFound(info);
            }
        } catch (Exception e) {
            // JSON errors, conversion errors and exceptions from the listener all end in this
            // warning.
            ALog.w(TAG, "provision over report parse exception=" + e);
        }
    }
}
