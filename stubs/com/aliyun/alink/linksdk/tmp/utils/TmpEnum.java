// Replacement for the thing SDK's enums: the local connection state of a panel device.
package com.aliyun.alink.linksdk.tmp.utils;

public class TmpEnum {

    public enum DeviceState {
        DISCONNECTED, CONNECTING, CONNECTED
    }
}
