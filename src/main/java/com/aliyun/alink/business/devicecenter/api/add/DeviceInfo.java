package com.aliyun.alink.business.devicecenter.api.add;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;

/**
 * A device to provision or one that was found. awssVer is never null.
 */
public class DeviceInfo {
    public String productKey;
    public String deviceName;
    public String productId;
    public String linkType;
    public String devType;
    public String token;
    public String productEncryptKey;
    public String regProductKey;
    public String regDeviceName;
    public AwssVersion awssVer = new AwssVersion();

    public DeviceInfo() {
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(deviceName);
    }

    public boolean isSupportRouterAP() {
        return awssVer != null && awssVer.router > 0;
    }

    /**
     * The DeviceInfo of a device that answered on the local network. Null gives null.
     */
    public static DeviceInfo convertLocalDevice(LocalDevice localDevice) {
        if (localDevice == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.productKey = localDevice.productKey;
        info.deviceName = localDevice.deviceName;
        info.devType = localDevice.type;
        return info;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
