package com.aliyun.alink.business.devicecenter.channel.coap.response;

/**
 * A CoAP reply body: {"code":..,"data":..}.
 */
public class CoapResponsePayload<T> {
    public String code;
    public T data;
}
