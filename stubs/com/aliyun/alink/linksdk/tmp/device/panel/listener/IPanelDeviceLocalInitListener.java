// Replacement for the thing SDK's panel local-init listener: the device's local connection state.
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

import com.aliyun.alink.linksdk.tmp.utils.TmpEnum;

public interface IPanelDeviceLocalInitListener {

    void onDevStateChange(String iotId, TmpEnum.DeviceState deviceState);
}
