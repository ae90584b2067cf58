// Replacement for the IoT channel SDK's response: the reply body as the channel delivered it.
package com.aliyun.alink.linksdk.channel.core.base;

public class AResponse {

    public Object data;
}
