/*
 * Captures CoapResponsePayload<LocalDevice> so that fastjson can parse the router's device-info
 * reply, with its data read as a LocalDevice.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;

/**
 * The router-info reply type.
 */
class RouterPayloadTypeReference extends TypeReference<CoapResponsePayload<LocalDevice>> {
    RouterPayloadTypeReference(RouterReqHandler handler) {
    }
}
