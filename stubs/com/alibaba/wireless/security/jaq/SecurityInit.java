// Stand-in for the security guard's init: records the context and keeps the global user data.
package com.alibaba.wireless.security.jaq;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityInit {

    private static volatile Context context;
    private static final Map<String, String> USER_DATA = new ConcurrentHashMap<>();

    private SecurityInit() {
    }

    public static void Initialize(Context context) throws JAQException {
        SecurityInit.context = context == null ? null : context.getApplicationContext();
    }

    /** Keeps the pair; true for a non-empty key. */
    public static boolean setGlobalUserData(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        USER_DATA.put(key, value == null ? "" : value);
        return true;
    }

    /** The value kept for key, or null. */
    public static String getGlobalUserData(String key) {
        return key == null ? null : USER_DATA.get(key);
    }
}
