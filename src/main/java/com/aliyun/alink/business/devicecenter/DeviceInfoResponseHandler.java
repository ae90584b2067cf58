/*
 * Turns replies to the discovery multicast into a LocalDevice and reports each device not seen
 * before. A reply counts only when its payload parses with fastjson and its data has a non-empty
 * productKey. PhoneApConfig.addDiscoveredDevice decides novelty: a false result posts
 * MSG_DISCOVERY with the device, and a true result is logged as a repeat. Parse errors are logged
 * and dropped, so one bad reply does not stop later ones from being handled.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

class DeviceInfoResponseHandler implements IAlcsCoAPReqHandler {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final DeviceInfoDiscoveryTask task;

    DeviceInfoResponseHandler(DeviceInfoDiscoveryTask task) {
        this.task = task;
    }

    @Override
    public void onReqComplete(AlcsCoAPContext alcsCoAPContext, int code, AlcsCoAPResponse alcsCoAPResponse) {
        ALog.d(TAG, "onReqComplete PAP_GET_DEVICE_INFO success.");
        // Replies without a payload are skipped without logging.
        if (null == alcsCoAPResponse || TextUtils.isEmpty(alcsCoAPResponse.getPayloadString())) {
            return;
        }
        // 广播的回复中包含设备信息
        try {
            CoapResponsePayload<LocalDevice> response = JSONObject.parseObject(alcsCoAPResponse.getPayloadString(), new TypeReference<CoapResponsePayload<LocalDevice>>() {
            }.getType());
            if (null == response || null == response.data || TextUtils.isEmpty(response.data.productKey)) {
                ALog.d(TAG, "PAP_GET_DEVICE_INFO invalid device, info empty.");
                return;
            }

            // A device answering the multicast again gets the true result and is not posted a
            // second time.
            if (!task.phoneApConfig.addDiscoveredDevice(response.data)) {
                ALog.d(TAG, "PAP_GET_DEVICE_INFO new device.");
                task.phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_DISCOVERY, response.data);
            } else {
                ALog.d(TAG, "PAP_GET_DEVICE_INFO same device.");
            }
        } catch (Exception e) {
            ALog.w(TAG, "getCoapResponse FastJson parse generic object failed." + e);
        }
    }
}
