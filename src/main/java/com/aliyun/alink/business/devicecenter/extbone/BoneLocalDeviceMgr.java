package com.aliyun.alink.business.devicecenter.extbone;

/**
 * The JS-bridge plugin class registered as "BoneLocalDeviceMgr".
 */
public class BoneLocalDeviceMgr {
}
