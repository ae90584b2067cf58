package com.aliyun.alink.business.devicecenter;

/**
 * Zero-config provisioning: the router's ssid and password go to the device as in broadcast provisioning, on the zero-config channel.
 */
public class ZeroStrategy extends BroadcastStrategy {
    private static final ZeroStrategy instance = new ZeroStrategy();

    private ZeroStrategy() {
        super("zero");
    }

    public static ZeroStrategy getInstance() {
        return instance;
    }
}
