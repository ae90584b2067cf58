/*
 * Keeps a concurrent map from plugin name to strategy class in a single shared instance, and
 * builds a fresh strategy from it on demand.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provisioning plugins by name. This build registers none.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();

    /**
     * ConcurrentHashMap throws on null keys in get and containsKey, hence the null checks on name
     * below.
     */
    private final Map<String, Class<? extends DeviceStrategy>> plugins = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return instance;
    }

    public boolean hasPlugin(String name) {
        return name != null && plugins.containsKey(name);
    }

    /**
     * A new strategy of the class registered under name, or null.
     */
    public DeviceStrategy createStrategy(Context context, String name) {
        Class<? extends DeviceStrategy> strategyClass = name == null ? null : plugins.get(name);
        if (strategyClass == null) {
            return null;
        }
        try {
            // newInstance needs an accessible no-argument constructor; any failure to create one
            // gives null, as an unknown name does.
            return strategyClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
