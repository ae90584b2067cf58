/*
 * Multicasts a CoAP awss.device.info.get request on the hotspot subnet to find devices that have
 * joined it. Any earlier request held in PhoneApConfig.apRequest and requestId is cancelled, then
 * both fields are replaced by the new request and its id. As a result, only the latest discovery
 * request stays tracked. Replies go to DeviceInfoResponseHandler, which reaches PhoneApConfig
 * through this task.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPConstant;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.tools.ALog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * 开始设备的配网结果，先发现设备
 */
class DeviceInfoDiscoveryTask implements Runnable {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;

    DeviceInfoDiscoveryTask(PhoneApConfig phoneApConfig) {
        this.phoneApConfig = phoneApConfig;
    }

    @Override
    public void run() {
        // coap request payload
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new HashMap<String, Object>())
                .method("awss.device.info.get")
                .build();
        phoneApConfig.cancelRequest(phoneApConfig.apRequest, phoneApConfig.requestId);
        // NON makes the request unconfirmed, as CoAP requires for multicast sends.
        phoneApConfig.apRequest = new AlcsCoAPRequest(AlcsCoAPConstant.Code.GET, AlcsCoAPConstant.Type.NON);
        phoneApConfig.apRequest.setPayload(payload.toString());

        // 组播请求
        phoneApConfig.apRequest.setMulticast(1);
        phoneApConfig.apRequest.setDestinationPort(5683);
        try {
            // An unresolvable destination is ignored; the URI set below still names the host and
            // port.
            phoneApConfig.apRequest.setDestination(InetAddress.getByName("192.168.43.255"));
        } catch (UnknownHostException e) {
        }

        phoneApConfig.apRequest.setURI("192.168.43.255:5683/sys/awss/device/info/get");
        ALog.d(TAG, "coap uri=" + "192.168.43.255:5683/sys/awss/device/info/get");
        TraceHelper.trackEvent("ALP_phoneApDiscoveryStart", null);
        phoneApConfig.requestId = CoapClient.getInstance().sendRequest(phoneApConfig.apRequest, new DeviceInfoResponseHandler(this));
    }
}
