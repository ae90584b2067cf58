package com.aliyun.alink.business.devicecenter;

/**
 * Device-to-device provisioning: the router's ssid and password go to the device as in broadcast provisioning, on the p2p channel.
 */
public class P2pStrategy extends BroadcastStrategy {
    private static final P2pStrategy instance = new P2pStrategy();

    private P2pStrategy() {
        super("p2p");
    }

    public static P2pStrategy getInstance() {
        return instance;
    }
}
