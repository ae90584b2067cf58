// Replacement for the IoT connection SDK's connection states.
package com.aliyun.alink.linksdk.cmp.core.base;

public enum ConnectState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CONNECTFAIL
}
