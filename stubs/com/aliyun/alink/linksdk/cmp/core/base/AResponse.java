// Replacement for the IoT connection SDK's response: the reply payload, if one came.
package com.aliyun.alink.linksdk.cmp.core.base;

public class AResponse {

    public Object data;
}
