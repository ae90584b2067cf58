// Replacement for the Bone container's config: a process-wide string map the container's plugins read.
package com.aliyun.alink.sdk.bone.plugins.config;

import java.util.HashMap;
import java.util.Map;

public class BoneConfig {

    private static final Map<String, String> CONFIG = new HashMap<>();

    /** Sets key to value; returns the value it had before (null if none). */
    public static synchronized String set(String key, String value) {
        return CONFIG.put(key, value);
    }

    public static synchronized String get(String key) {
        return CONFIG.get(key);
    }

    public static synchronized void setAll(Map<String, String> values) {
        CONFIG.putAll(values);
    }

    /** A copy of all settings. */
    public static synchronized Map<String, String> getAll() {
        return new HashMap<>(CONFIG);
    }
}
