/*
 * Callback taking one found device at a time, as LocalDeviceResHandler calls it.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

public interface IDeviceFoundListener {
    void onDeviceFound(DeviceInfo deviceInfo);
}
