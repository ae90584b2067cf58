/*
 * Sends scan-module error messages to Android's Log at error level.
 */
package com.aliyun.iot.aep.sdk.scan.utils;

import android.util.Log;

public class MoZXingLog {

    public static void Loge(String tag, String msg) {
        Log.e(tag, msg);
    }
}
