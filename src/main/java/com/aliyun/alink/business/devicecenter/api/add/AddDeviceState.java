package com.aliyun.alink.business.devicecenter.api.add;

/**
 * Where the add-device procedure stands.
 */
public enum AddDeviceState {
    IDLE,
    PREPARED,
    PROVISIONING,
    FINISHED
}
