// Replacement for the thing SDK's bone JS-bridge plugin BoneThingDiscovery: registered by name in BonePluginRegistry.
package com.aliyun.alink.linksdk.tmp.extbone;

public class BoneThingDiscovery {
}
