// Replacement for the IoT channel SDK's request base type.
package com.aliyun.alink.linksdk.channel.core.base;

public class ARequest {
}
