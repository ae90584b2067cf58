package com.aliyun.alink.business.devicecenter.api.discovery;

/**
 * Where a discovered device was found: on the local network, or in the cloud's list of devices
 * waiting for provisioning.
 */
public enum DiscoveryType {
    LOCAL_ONLINE_DEVICE,
    CLOUD_ENROLLEE_DEVICE
}
