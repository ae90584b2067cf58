// Replacement for the IoT mobile channel's connect settings.
package com.aliyun.alink.linksdk.channel.mobile.api;

public class MobileConnectConfig {

    public String appkey;
    public String securityGuardAuthcode;
    public String authServer;
    public String channelHost;
    public boolean autoSelectChannelHost;
}
