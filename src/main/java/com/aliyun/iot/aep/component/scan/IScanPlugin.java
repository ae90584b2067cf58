package com.aliyun.iot.aep.component.scan;

import android.content.Context;

/**
 * A handler for scanned codes, registered with ScanManager under a name.
 */
public interface IScanPlugin {
    /**
     * @return whether this plugin takes the code
     */
    boolean executePlugin(Context context, String code);

    void dealCode(Context context, String code);
}
