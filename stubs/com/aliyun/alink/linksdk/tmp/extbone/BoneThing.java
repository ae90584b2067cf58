// Replacement for the thing SDK's bone JS-bridge plugin BoneThing: registered by name in BonePluginRegistry.
package com.aliyun.alink.linksdk.tmp.extbone;

public class BoneThing {
}
