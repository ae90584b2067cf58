package com.aliyun.alink.business.devicecenter;

/**
 * A running search for devices; results go to the adapter until stopDiscover.
 */
public abstract class DeviceDiscoverer {
    public abstract void startDiscover(DiscoveryListenerAdapter listener);

    public abstract void stopDiscover();
}
