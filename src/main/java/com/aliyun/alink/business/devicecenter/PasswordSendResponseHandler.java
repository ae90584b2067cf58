/*
 * Handles the device's CoAP reply to the password and switch-AP request. A payload that parses to
 * code "200" cancels the queued MSG_SWITCHAPFail and posts MSG_SWITCHAPSucc. It also registers the
 * connectivity receiver, so the phone's return to the target network can be detected. Null
 * responses, empty payloads, other codes and parse errors change nothing, so any queued failure
 * message stays in place.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

class PasswordSendResponseHandler implements IAlcsCoAPReqHandler {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;

    PasswordSendResponseHandler(PhoneApConfig phoneApConfig) {
        this.phoneApConfig = phoneApConfig;
    }

    @Override
    public void onReqComplete(AlcsCoAPContext alcsCoAPContext, int code, AlcsCoAPResponse alcsCoAPResponse) {
        ALog.llog((byte) 1, TAG, "onComplete contextId=" + alcsCoAPContext + ",response=" + alcsCoAPResponse);
        if (null == alcsCoAPResponse) {
            return;
        }

        try {
            if (TextUtils.isEmpty(alcsCoAPResponse.getPayloadString())) {
                ALog.w(TAG, "sendPwd payLoadEmpty, ignore.");
                return;
            } else {
                CoapResponsePayload<Object> response = JSONObject.parseObject(
                        alcsCoAPResponse.getPayloadString(), new TypeReference<CoapResponsePayload<Object>>() {
                        }.getType());
                // hub 通知设备配网成功
                if (null != response && "200".equals(response.code)) {
                    // Each use checks messageHandler for null, so a reply without a handler still
                    // goes on to register the receiver.
                    if (null != phoneApConfig.messageHandler) {
                        phoneApConfig.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
                    }
                    if (null != phoneApConfig.messageHandler) {
                        phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SWITCHAPSucc, "Success");
                    }
                    // The receiver is registered only on success, so network changes before this
                    // point are not acted on.
                    phoneApConfig.registerConnectivityReceiver(ContextHolder.getInstance().getContext());
                }
            }
        } catch (Exception e) {
            ALog.w(TAG, "sendPwd parsePayloadException= " + e);
        }
    }
}
