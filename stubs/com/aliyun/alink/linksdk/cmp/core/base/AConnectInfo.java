// Replacement for the IoT connection SDK's connection info base type.
package com.aliyun.alink.linksdk.cmp.core.base;

public class AConnectInfo {
}
