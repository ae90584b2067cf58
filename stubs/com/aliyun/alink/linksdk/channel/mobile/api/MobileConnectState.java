// Replacement for the IoT mobile channel's connect states (scripts see the ordinal and the name).
package com.aliyun.alink.linksdk.channel.mobile.api;

public enum MobileConnectState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CONNECTFAIL
}
