/*
 * Sends tracking events through a lazily chosen tracker, merging each event's values over a shared
 * set of base fields kept in a static map until reset.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.tracker.EmptySdkTracker;
import com.aliyun.alink.linksdk.tools.tracker.ISDKTracker;
import com.aliyun.alink.linksdk.tools.tracker.IoTUTSdkTracker;

import java.util.HashMap;
import java.util.Map;

public class TraceHelper {

    private static ISDKTracker tracker;
    private static Map<String, String> baseData = null;

    /**
     * The first supported tracker, the IoT UT one before the empty one, is wrapped and cached for
     * all later calls.
     */
    private static ISDKTracker getTracker() {
        if (tracker != null) {
            return tracker;
        }

        IoTUTSdkTracker ioTUTSdkTracker = new IoTUTSdkTracker();
        if (ioTUTSdkTracker.isSupport()) {
            tracker = new TrackerWrapper(ioTUTSdkTracker);
            return tracker;
        } else {
            ALog.d("AWSS-DCTraceHelper", "IoTUTSdkTracker not support.");
        }

        EmptySdkTracker emptySdkTracker = new EmptySdkTracker();
        if (emptySdkTracker.isSupport()) {
            tracker = new TrackerWrapper(emptySdkTracker);
            return tracker;
        }

        return tracker;
    }

    public static void putBaseData(String key, String data) {
        // Empty keys or values are skipped, so a base field can't be blanked this way.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) {
            return;
        }

        if (baseData == null) {
            baseData = new HashMap<>();
        }
        baseData.put(key, data);
    }

    public static void resetBaseData() {
        ALog.d("AWSS-DCTraceHelper", "resetBaseTraceData");

        if (baseData != null) {
            // Clears the entries but keeps the map for reuse.
            baseData.clear();
        }
    }

    public static void trackEvent(String eventId, Map<String, String> kvMap) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        // 2 selects a HashMap
        MapBuilder<String, String> mapBuilder = new MapBuilder<String, String>(2);
        // Base data goes in first, so an event value under the same key overrides it; putAll skips
        // null maps.
        Map<String, String> map = mapBuilder.putAll(baseData).putAll(kvMap).getMap();
        getTracker().sendEvent(eventId, map);
    }
}
