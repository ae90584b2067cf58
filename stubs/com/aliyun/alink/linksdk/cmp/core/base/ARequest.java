// Replacement for the IoT connection SDK's request base type.
package com.aliyun.alink.linksdk.cmp.core.base;

public class ARequest {
}
