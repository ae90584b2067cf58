package com.aliyun.alink.business.devicecenter.config.model;

/**
 * The data of a router event notification.
 */
public class RouterAwssEventWrapper {
    public String eventType;
}
