// Replacement for the IoT tools' event tracker interface.
package com.aliyun.alink.linksdk.tools.tracker;

import java.util.Map;

public interface ISDKTracker {

    void sendEvent(String eventId, Map<String, String> data);
}
