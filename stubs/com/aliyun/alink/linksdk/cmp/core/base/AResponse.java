// Replacement for the IoT connection SDK's response: a reply came.
package com.aliyun.alink.linksdk.cmp.core.base;

public class AResponse {
}
