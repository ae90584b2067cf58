// Replacement for the IoT tools' fallback tracker: always available, drops every event.
package com.aliyun.alink.linksdk.tools.tracker;

import java.util.Map;

public class EmptySdkTracker implements ISDKTracker {

    public EmptySdkTracker() {
    }

    public boolean isSupport() {
        return true;
    }

    @Override
    public void sendEvent(String eventId, Map<String, String> data) {
    }
}
