package com.aliyun.alink.business.devicecenter.config;

/**
 * A strategy's provisioning state.
 */
public enum ProvisionState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    FINISHED
}
