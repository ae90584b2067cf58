/*
 * Receives discovered devices: local ones one at a time, cloud enrollees as a list.
 */
package com.aliyun.alink.business.devicecenter.api.discovery;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

import java.util.List;

public interface IDiscoveryListener {
    void onLocalDeviceFound(DeviceInfo deviceInfo);

    void onEnrolleeDeviceFound(List<DeviceInfo> devices);
}
