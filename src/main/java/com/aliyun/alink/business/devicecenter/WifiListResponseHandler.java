/*
 * Parses the device's CoAP reply listing the Wi-Fi networks it sees and hands the list to the
 * caller's listener. Replies are dropped once PhoneApConfig.ssidSwitched is set, so a late answer
 * cannot restart matching after the switch. A reply without data or without wifiList is ignored,
 * so the listener only receives a non-null list. Exceptions are logged instead of being passed on.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.business.devicecenter.config.phoneap.WiFiModelWrapper;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

class WifiListResponseHandler implements IAlcsCoAPReqHandler {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;
    /**
     * Receives the parsed list; for WifiListRetryTask it leads to matchWifiList.
     */
    final HotspotHelper.IGetWiFiListListener listener;

    WifiListResponseHandler(PhoneApConfig phoneApConfig, HotspotHelper.IGetWiFiListListener listener) {
        this.phoneApConfig = phoneApConfig;
        this.listener = listener;
    }

    @Override
    public void onReqComplete(AlcsCoAPContext alcsCoAPContext, int code, AlcsCoAPResponse alcsCoAPResponse) {
        ALog.llog((byte) 1, TAG, "getWifiList onReqComplete contextId=" + alcsCoAPContext + ",response=" + alcsCoAPResponse);
        if (null == alcsCoAPResponse) {
            return;
        }

        try
        {
            // Checked before parsing, so replies arriving after the switch cost no parse.
            if (phoneApConfig.ssidSwitched) {
                ALog.w(TAG, "getWiFiList Finished, return.");
                return;
            }

            CoapResponsePayload<WiFiModelWrapper> response = JSONObject.parseObject(
                    alcsCoAPResponse.getPayloadString(), new TypeReference<CoapResponsePayload<WiFiModelWrapper>>() {
                    }.getType());
            if (null == response || null == response.data || null == response.data.wifiList) {
                return;
            }

            // Called once per accepted reply, so the same listener may see several lists.
            listener.onResult(response.data.wifiList);
        } catch (Exception e) {
            ALog.w(TAG, "getWiFiList onReqComplete exception." + e);
        }
    }
}
