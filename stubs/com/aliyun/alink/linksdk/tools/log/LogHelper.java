// Replacement for the IoT tools' log helper: the name of a log level.
package com.aliyun.alink.linksdk.tools.log;

import com.aliyun.alink.linksdk.tools.ALog;

public class LogHelper {

    public static String getLogLevel(int level) {
        switch (level) {
            case ALog.LEVEL_ERROR:
                return "ERROR";
            case ALog.LEVEL_WARNING:
                return "WARN";
            case ALog.LEVEL_INFO:
                return "INFO";
            default:
                return "DEBUG";
        }
    }
}
