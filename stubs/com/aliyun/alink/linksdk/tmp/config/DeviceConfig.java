// Replacement for the thing SDK's device config: the kind of device or channel to build and its basic data.
package com.aliyun.alink.linksdk.tmp.config;

import com.aliyun.alink.linksdk.tmp.api.DeviceBasicData;

public class DeviceConfig {

    public enum DeviceType {
        CLIENT, PROVISION, PROVISION_RECEIVER, SERVER
    }

    private DeviceType deviceType = DeviceType.CLIENT;
    private DeviceBasicData basicData;

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceBasicData getBasicData() {
        return basicData;
    }

    public void setBasicData(DeviceBasicData basicData) {
        this.basicData = basicData;
    }
}
