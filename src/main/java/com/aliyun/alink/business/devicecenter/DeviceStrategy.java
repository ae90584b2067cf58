package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.config.ProvisionState;

/**
 * One provisioning protocol. startConfig ends with one ProvisionResult to the callback.
 */
public interface DeviceStrategy {
    void startConfig(ConfigCallback callback, ConfigParams configParams) throws Exception;

    void stopConfig();

    ProvisionState getProvisionState();
}
