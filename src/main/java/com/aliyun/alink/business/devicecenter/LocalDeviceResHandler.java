/*
 * Each incoming CoAP request is handled on its own, and nothing is kept between calls. The params
 * object is bound to LocalDevice and then converted, and only a non-null DeviceInfo goes on to the
 * listener.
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
 * Turns a device's report ({"method":"awss.device.info.notify","params":{productKey, deviceName,
 * ...}}) into a DeviceInfo for the listener. Unreadable reports are only logged.
 */
class LocalDeviceResHandler implements IAlcsCoAPResHandler {
    private static final String TAG = "AWSS-LocalDeviceResHandler";

    final IDeviceFoundListener listener;

    LocalDeviceResHandler(IDeviceFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecRequest(AlcsCoAPContext context, AlcsCoAPRequest request) {
        // A missing request or an empty payload is ignored without logging.
        if (request == null || TextUtils.isEmpty(request.getPayloadString())) {
            return;
        }
        ALog.d(TAG, "onRecRequest from=" + context + ", payload=" + request.getPayloadString());
        try {
            JSONObject payload = JSONObject.parseObject(request.getPayloadString());
            // device is null when the JSON has no params or parses to null; it goes to
            // convertLocalDevice as it is.
            LocalDevice device = payload == null ? null : payload.getObject("params", LocalDevice.class);
            DeviceInfo info = DeviceInfo.convertLocalDevice(device);
            // A null listener is allowed: reports are then parsed and dropped.
            if (info != null && listener != null) {
                listener.onDeviceFound(info);
            }
        } catch (Exception e) {
            // Exceptions from parsing, from conversion or from the listener itself are caught here
            // and logged.
            ALog.w(TAG, "onRecRequest parse exception=" + e);
        }
    }
}
