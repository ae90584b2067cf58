/*
 * Captures CoapResponsePayload<String> for fastjson, which reads the generic type from this
 * subclass's supertype.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;

/**
 * A router subscription result.
 */
class ResultPayloadType extends TypeReference<CoapResponsePayload<String>> {
    ResultPayloadType(RouterSubscribeHandler handler) {
    }
}
