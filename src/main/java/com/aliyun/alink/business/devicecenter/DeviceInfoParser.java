package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.add.AwssVersion;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;

import java.util.Map;

public class DeviceInfoParser {
    /**
     * A null map gives null. Missing keys leave fields null, and awssVer holds JSON text decoded
     * into AwssVersion.
     */
    public static DeviceInfo parse(Map<String, String> accsDataParse) {
        DeviceInfo info = null;
        if (accsDataParse == null) {
            return info;
        }
        info = new DeviceInfo();
        info.productKey = accsDataParse.get("productKey");
        info.deviceName = accsDataParse.get("deviceName");
        info.token = accsDataParse.get("token");
        info.devType = accsDataParse.get("devType");
        info.awssVer = JSON.parseObject(accsDataParse.get("awssVer"), AwssVersion.class);
        return info;
    }
}
