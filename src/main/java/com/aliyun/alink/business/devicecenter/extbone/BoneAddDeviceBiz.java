package com.aliyun.alink.business.devicecenter.extbone;

/**
 * The JS-bridge plugin class registered as "BoneAddDeviceBiz".
 */
public class BoneAddDeviceBiz {
}
