// Replacement for the IoT app framework's SDK manager: the init results of the SDKs, kept per name.
package com.aliyun.iot.aep.sdk.framework.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKManager {

    public static class Result {
        public String sdkName;
        public String sdkVer;
        public boolean bInitialized;
        public int resultCode;
    }

    public static class InitResultHolder {

        private static final Map<String, Result> RESULTS = new ConcurrentHashMap<>();

        /** Keeps the last result reported under name. */
        public static void updateResult(String name, Result result) {
            RESULTS.put(name, result);
        }
    }
}
