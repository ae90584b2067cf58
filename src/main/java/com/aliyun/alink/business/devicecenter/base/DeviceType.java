package com.aliyun.alink.business.devicecenter.base;

/**
 * The kind of node that answers a device-info request.
 */
public enum DeviceType {
    DEV_ROUTER("router");

    private final String value;

    DeviceType(String value) {
        this.value = value;
    }

    public String valueString() {
        return value;
    }
}
