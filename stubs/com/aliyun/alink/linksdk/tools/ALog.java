// Replacement for the IoT SDK's log helper: writes through android.util.Log.
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

public class ALog {

    public static final byte LEVEL_INFO = 2;
    public static final byte LEVEL_WARNING = 3;
    public static final byte LEVEL_ERROR = 4;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void llog(byte level, String tag, String msg) {
        Log.println(level >= LEVEL_ERROR ? Log.ERROR : level == LEVEL_WARNING ? Log.WARN : level == LEVEL_INFO ? Log.INFO : Log.DEBUG, tag, String.valueOf(msg));
    }
}
