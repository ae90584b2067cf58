// Replacement for the IoT tools' user-tracking (UT analytics) tracker. The app has no analytics
// SDK, so it reports itself unsupported and sends nothing.
package com.aliyun.alink.linksdk.tools.tracker;

import java.util.Map;

public class IoTUTSdkTracker implements ISDKTracker {

    public IoTUTSdkTracker() {
    }

    public boolean isSupport() {
        return false;
    }

    @Override
    public void sendEvent(String eventId, Map<String, String> data) {
    }
}
