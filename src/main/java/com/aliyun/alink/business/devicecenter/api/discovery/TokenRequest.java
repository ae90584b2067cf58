/*
 * Sends one multicast CoAP GET that asks a device for its bind token, then waits for a reply or
 * the timer. send arms a TimeoutTimer and then hands the request to CoapClient with this object as
 * the handler. onReqComplete and onTimout both end in finish. finish lets only the first caller
 * through, cancels the timer, the request and the CoapClient entry, then posts the listener call
 * through ContextHolder.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.CoapClient;
import com.aliyun.alink.business.devicecenter.ContextHolder;
import com.aliyun.alink.business.devicecenter.DeviceToken;
import com.aliyun.alink.business.devicecenter.TimeoutTimer;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPConstant;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One bind-token request to a local device: the first answer or the timeout ends it, and its
 * listener gets exactly one result, on the main thread.
 */
class TokenRequest implements IAlcsCoAPReqHandler, TimeoutTimer.TimeoutListener {
    private static final String TAG = "AWSS-LocalDeviceMgr";

    private final IOnDeviceTokenGetListener listener;
    /**
     * Flipped once by finish; any later reply, timeout or finish call is ignored.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private TimeoutTimer timer;
    private AlcsCoAPRequest request;
    /**
     * Stays -1 when finish runs without send, as for deviceNotFound, and that value is still
     * passed to cancelRequest.
     */
    private long requestId = -1;

    TokenRequest(IOnDeviceTokenGetListener listener) {
        this.listener = listener;
    }

    void send(DeviceInfo device, int timeout) {
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", device.productKey);
        params.put("deviceName", device.deviceName);
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(params)
                .method("device.token.get")
                .build();
        request = new AlcsCoAPRequest(AlcsCoAPConstant.Code.GET, AlcsCoAPConstant.Type.NON);
        request.setPayload(payload.toString());
        request.setMulticast(1);
        // The path carries the device's productKey and deviceName, for example
        // /sys/pk/dn/device/token/get.
        request.setURI("224.0.1.187:5683/sys/" + device.productKey + "/" + device.deviceName + "/device/token/get");
        // Armed before sending, so the timeout also covers a request whose reply never comes.
        timer = new TimeoutTimer(this);
        timer.startTimeout(timeout);
        requestId = CoapClient.getInstance().sendRequest(request, this);
    }

    @Override
    public void onReqComplete(AlcsCoAPContext context, int code, AlcsCoAPResponse response) {
        String payload = response == null ? null : response.getPayloadString();
        ALog.d(TAG, "token reply from=" + context + ", payload=" + payload);
        try {
            // A reply whose code is not "200", or one without data, gives null and so
            // invalidToken; parse errors reach the catch below and give the same reason.
            JSONObject data = LocalDeviceMgr.replyData(payload);
            DeviceToken token = data == null ? null : LocalDeviceMgr.parseToken(data.toJSONString());
            if (token != null) {
                finish(token.getToken(), null);
            } else {
                finish(null, "invalidToken");
            }
        } catch (Exception e) {
            finish(null, "invalidToken");
        }
    }

    @Override
    public void onTimout() {
        finish(null, "timeout");
    }

    void finish(final String token, final String reason) {
        // compareAndSet lets exactly one of the reply, the timeout or a direct call proceed.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        if (timer != null) {
            timer.cancelTimeout();
        }
        if (request != null) {
            request.cancel();
        }
        CoapClient.getInstance().cancelRequest(requestId);
        // The cleanup above still runs when there is no listener.
        if (listener == null) {
            return;
        }
        ContextHolder.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A non-null token means success; otherwise the reason is reported, such as
                // "timeout".
                if (token != null) {
                    listener.onSuccess(token);
                } else {
                    listener.onFail(reason);
                }
            }
        });
    }
}
