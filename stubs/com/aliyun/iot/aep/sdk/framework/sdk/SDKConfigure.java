// Replacement for the IoT app framework's SDK description: name, version and the class that initialises it.
package com.aliyun.iot.aep.sdk.framework.sdk;

public class SDKConfigure {

    public String name;
    public String version;
    public String className;

    public SDKConfigure(String name, String version, String className) {
        this.name = name;
        this.version = version;
        this.className = className;
    }
}
