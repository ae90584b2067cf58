/*
 * Captures the generic type CoapResponsePayload<RouterAwssEventWrapper> for fastjson, which reads
 * it from this subclass's declared supertype.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.business.devicecenter.config.model.RouterAwssEventWrapper;

/**
 * A router event notification.
 */
class EventPayloadType extends TypeReference<CoapResponsePayload<RouterAwssEventWrapper>> {
    EventPayloadType(RouterSubscribeHandler handler) {
    }
}
