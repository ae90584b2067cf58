// Replacement for the IoT SDK's bone JS-bridge user account plugin (registered by class only).
package com.aliyun.iot.aep.sdk.login.plugin;

public class BoneUserAccountPlugin {
}
