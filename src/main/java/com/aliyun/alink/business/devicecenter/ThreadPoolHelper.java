/*
 * Submits a task to ThreadPool and returns its future so it can be canceled.
 */
package com.aliyun.alink.business.devicecenter;

import java.util.concurrent.Future;

public class ThreadPoolHelper {
    public static Future submit(Runnable runnable) {
        return ThreadPool.submit(runnable);
    }
}
