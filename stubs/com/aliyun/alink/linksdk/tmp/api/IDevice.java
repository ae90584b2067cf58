// Replacement for the thing SDK's device handle.
package com.aliyun.alink.linksdk.tmp.api;

public interface IDevice {

    String getDevId();
}
