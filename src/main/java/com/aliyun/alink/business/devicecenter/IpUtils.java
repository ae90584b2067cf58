package com.aliyun.alink.business.devicecenter;

public class IpUtils {
    /**
     * An IPv4 address held little-endian, as DhcpInfo keeps it, in dotted form.
     */
    public static String longToIp(long ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
