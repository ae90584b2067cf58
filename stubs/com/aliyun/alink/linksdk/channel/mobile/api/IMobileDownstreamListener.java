// Replacement for the IoT mobile channel's downstream listener: commands the far end pushes.
package com.aliyun.alink.linksdk.channel.mobile.api;

public interface IMobileDownstreamListener {

    void onCommand(String method, String data);

    boolean shouldHandle(String method);
}
