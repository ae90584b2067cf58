// Replacement for the thing SDK's panel event callback: one notice (topic, JSON-object text) of a device.
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

public interface IPanelEventCallback {

    void onNotify(String iotId, String topic, Object data);
}
