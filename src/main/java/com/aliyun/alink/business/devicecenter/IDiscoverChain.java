package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;

/**
 * One source of discovered devices, started and stopped by LocalDeviceMgr.
 */
public interface IDiscoverChain {
    void startDiscover(IDeviceDiscoveryListener listener);

    void stopDiscover();
}
