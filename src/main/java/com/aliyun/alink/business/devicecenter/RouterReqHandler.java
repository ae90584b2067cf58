/*
 * Handles the CoAP reply to a router-info request: a non-empty payload is parsed as a
 * CoapResponsePayload of LocalDevice, and only a device of router type completes the check on the
 * task's RouterInfoChecker.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.base.DeviceType;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

class RouterReqHandler implements IAlcsCoAPReqHandler {
    final RouterInfoRequestTask task;

    RouterReqHandler(RouterInfoRequestTask task) {
        this.task = task;
    }

    public void onReqComplete(AlcsCoAPContext alcsCoAPContext, int code, AlcsCoAPResponse alcsCoAPResponse) {
        ALog.d("AWSS-RouterUtils", "getRouterInfo onReqComplete.");
        // Null or empty replies are ignored, which leaves the timeout to end the check.
        if (alcsCoAPResponse != null && !TextUtils.isEmpty(alcsCoAPResponse.getPayloadString())) {
            ALog.llog((byte) 1, "AWSS-RouterUtils", "responseString=" + alcsCoAPResponse.getPayloadString());
            try {
                CoapResponsePayload<LocalDevice> coapResponsePayload = JSONObject.parseObject(alcsCoAPResponse.getPayloadString(), new RouterPayloadTypeReference(this).getType());
                // Non-router replies and a null data part fall through silently, so the callback
                // is not called for them.
                if (coapResponsePayload != null && coapResponsePayload.data != null && DeviceType.DEV_ROUTER.valueString().equals(coapResponsePayload.data.type)) {
                    // The BSSID is stored with the info so that a later getRouterInfo on the same
                    // access point is served from the cache.
                    this.task.checker.checkedBssid = this.task.checker.getCurrentBssid();
                    ALog.d("AWSS-RouterUtils", "checkBssid=" + this.task.checker.checkedBssid);
                    this.task.checker.routerInfo = DeviceInfo.convertLocalDevice(coapResponsePayload.data);
                    // Cancelling before the callback removes the pending timeout and the in-flight
                    // request.
                    this.task.checker.cancelCheck();
                    if (this.task.callback != null) {
                        this.task.callback.onResult(true, this.task.checker.routerInfo);
                    }
                    this.task.checker.checkingRouterSupport = false;
                }
            } catch (Exception e) {
                ALog.w("AWSS-RouterUtils", "getRouterInfo parsePayloadException= " + e);
            }
        }
    }
}
