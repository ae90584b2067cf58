/*
 * Wraps another ISDKTracker, logging each event id before forwarding the event unchanged.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.tracker.ISDKTracker;

import java.util.Map;

public class TrackerWrapper implements ISDKTracker {
    private ISDKTracker wrapped;

    public TrackerWrapper(ISDKTracker wrapped) {
        this.wrapped = wrapped;
    }

    public void sendEvent(String eventId, Map<String, String> map) {
        ALog.d("AWSS-DCTrackerWrapper", "sendEvent()," + eventId);
        // With a null wrapped tracker the event is only logged.
        if(wrapped!=null) wrapped.sendEvent(eventId, map);
    }
}
