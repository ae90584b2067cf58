// Replacement for the IoT mobile channel's connect-state listener.
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileConnectListener {

    void onConnectStateChange(MobileConnectState state);
}
