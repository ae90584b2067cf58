package com.aliyun.alink.business.devicecenter.config.phoneap;

import com.aliyun.alink.business.devicecenter.api.hotspot.WiFiModel;

import java.util.List;

/**
 * The data of a device's Wi-Fi list reply.
 */
public class WiFiModelWrapper {
    public List<WiFiModel> wifiList;
}
