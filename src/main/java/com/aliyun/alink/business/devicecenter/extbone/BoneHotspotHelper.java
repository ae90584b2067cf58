package com.aliyun.alink.business.devicecenter.extbone;

/**
 * The JS-bridge plugin class registered as "BoneHotspotHelper".
 */
public class BoneHotspotHelper {
}
