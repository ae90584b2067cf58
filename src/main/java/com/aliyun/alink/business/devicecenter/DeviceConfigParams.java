package com.aliyun.alink.business.devicecenter;

/**
 * The device to provision and the router network (ssid, password) it is to join.
 */
public class DeviceConfigParams extends RouterApConfigParams {
    public String linkType;
    public String ssid;
    public String password;
    public int timeout;

    @Override
    public String toString() {
        return "DeviceConfigParams{productKey=" + productKey + ", deviceName=" + deviceName + ", linkType=" + linkType
                + ", ssid=" + ssid + ", timeout=" + timeout + "}";
    }
}
