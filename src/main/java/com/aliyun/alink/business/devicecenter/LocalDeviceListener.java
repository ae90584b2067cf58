/*
 * Receives one device at a time, as ProvisionOverListener calls it for each report.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

public interface LocalDeviceListener {
    void onLocalDeviceFound(DeviceInfo info);
}
