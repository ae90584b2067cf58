// Replacement for the OpenAccount SDK's entry point: hands out its services by interface.
package com.alibaba.sdk.android.openaccount;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenAccountSDK {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(OpenAccountService.class, new OpenAccountServiceImpl());
    }

    private OpenAccountSDK() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
