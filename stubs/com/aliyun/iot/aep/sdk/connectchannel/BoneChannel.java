// Replacement for the bone container's mobile-channel plugin: the class a page reaches under
// "BoneChannel" once it is registered with BonePluginRegistry.
package com.aliyun.iot.aep.sdk.connectchannel;

public class BoneChannel {
}
