// Replacement for the bone container's JS-bridge plugin registry: plugin name to plugin class.
package com.aliyun.alink.sdk.jsbridge;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BonePluginRegistry {

    private static final String TAG = "BonePluginRegistry";
    private static final Map<String, Class<?>> PLUGINS = new ConcurrentHashMap<>();

    private BonePluginRegistry() {
    }

    /** Registers (or replaces) the plugin class a page reaches under name. */
    public static void register(String name, Class<?> pluginClass) {
        if (name == null || pluginClass == null) {
            return;
        }
        Log.d(TAG, "register " + name + " -> " + pluginClass.getName());
        PLUGINS.put(name, pluginClass);
    }

    /** The plugin class registered under name, or null. */
    public static Class<?> lookup(String name) {
        return name == null ? null : PLUGINS.get(name);
    }
}
