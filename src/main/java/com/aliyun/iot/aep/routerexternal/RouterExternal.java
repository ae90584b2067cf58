package com.aliyun.iot.aep.routerexternal;

/**
 * The router's outside settings: the plugin environment the container was set up with, sent as
 * cdnEnv with every plugin config request.
 */
public class RouterExternal {

    private static final RouterExternal INSTANCE = new RouterExternal();

    private volatile String env;

    private RouterExternal() {
    }

    public static RouterExternal getInstance() {
        return INSTANCE;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
