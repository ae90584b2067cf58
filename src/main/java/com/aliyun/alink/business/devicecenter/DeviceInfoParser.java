/*
 * Builds a DeviceInfo from a flat string map, copying four fields as they are and parsing the
 * awssVer entry as JSON into an AwssVersion.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.add.AwssVersion;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

import java.util.Map;

public class DeviceInfoParser {
    public static DeviceInfo parse(Map<String, String> data) {
        DeviceInfo info = null;
        // A null map yields null rather than an empty DeviceInfo.
        if (data == null) {
            return info;
        }
        info = new DeviceInfo();
        info.productKey = data.get("productKey");
        info.deviceName = data.get("deviceName");
        info.token = data.get("token");
        info.devType = data.get("devType");
        info.awssVer = JSON.parseObject(data.get("awssVer"), AwssVersion.class);
        return info;
    }
}
