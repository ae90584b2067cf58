/*
 * Config params for provisioning through a router, which can be turned into a DeviceInfo.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

/**
 * The enrollee (productKey, deviceName) and the router that registers it (regProductKey,
 * regDeviceName).
 */
public class RouterApConfigParams extends ConfigParams {
    public String productKey;
    public String deviceName;
    public String regProductKey;
    public String regDeviceName;

    /**
     * Copies the four identity fields into a new DeviceInfo; every other field keeps its default.
     */
    public DeviceInfo toDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.productKey = productKey;
        info.deviceName = deviceName;
        info.regProductKey = regProductKey;
        info.regDeviceName = regDeviceName;
        return info;
    }
}
