/*
 * Builds and sends one confirmable awss.device.info.get request on whatever thread runs it. It
 * records the request and its id on the RouterInfoChecker, and leaves the reply to a
 * RouterReqHandler built around this task, which holds the callback.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPConstant;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.HashMap;

/**
 * Asks the router for its identity with a device-info request to the gateway, or to the whole
 * network when the gateway is unknown. The reply goes to RouterReqHandler.
 */
class RouterInfoRequestTask implements Runnable {
    final RouterInfoChecker checker;
    /**
     * Chosen by the caller; when true, gatewayIp is not used.
     */
    final boolean gatewayIpEmpty;
    final String gatewayIp;
    final ResultCallback<DeviceInfo> callback;

    RouterInfoRequestTask(RouterInfoChecker checker, boolean gatewayIpEmpty, String gatewayIp, ResultCallback<DeviceInfo> callback) {
        this.checker = checker;
        this.gatewayIpEmpty = gatewayIpEmpty;
        this.gatewayIp = gatewayIp;
        this.callback = callback;
    }

    @Override
    public void run() {
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new HashMap<String, Object>())
                .method("awss.device.info.get")
                .build();
        // Confirmable, unlike the non-confirmable multicast query of LocalDeviceDiscoverer.
        AlcsCoAPRequest request = new AlcsCoAPRequest(AlcsCoAPConstant.Code.GET, AlcsCoAPConstant.Type.CON);
        request.setPayload(payload.toString());
        if (gatewayIpEmpty) {
            // With no gateway address, the request goes to the limited broadcast address on port
            // 5683.
            request.setMulticast(1);
            request.setURI("255.255.255.255:5683/sys/awss/device/info/get");
        } else {
            // A gateway at a.b.c.d gives the URI a.b.c.d:5683/sys/awss/device/info/get.
            request.setURI(gatewayIp + ":5683/sys/awss/device/info/get");
        }
        ALog.d("AWSS-RouterUtils", "getRouterInfo uri=" + request.getURI());
        // The checker keeps both the request and the id that sendRequest returns.
        checker.coapRequest = request;
        checker.requestId = CoapClient.getInstance().sendRequest(request, new RouterReqHandler(this));
    }
}
