// Replacement for the thing SDK's discovery filter: true drops the found device, false keeps it.
package com.aliyun.alink.linksdk.tmp.api;

public interface IDiscoveryFilter {

    boolean doFilter(DeviceBasicData deviceBasicData);
}
