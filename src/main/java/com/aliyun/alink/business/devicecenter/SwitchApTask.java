package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;

/**
 * Old phone-AP flow (configType 0): sends the device on the hotspot the router's credentials;
 * once it accepts, SwitchApCallback hands over to the old flow's wait for the device.
 */
class SwitchApTask implements Runnable {
    final PhoneApConfig phoneApConfig;
    final LocalDevice device;
    final DeviceConfigParams configParams;

    SwitchApTask(PhoneApConfig phoneApConfig, LocalDevice device, DeviceConfigParams configParams) {
        this.phoneApConfig = phoneApConfig;
        this.device = device;
        this.configParams = configParams;
    }

    @Override
    public void run() {
        phoneApConfig.switchAp(device, configParams.ssid, configParams.password, 0, new SwitchApCallback(this));
    }
}
