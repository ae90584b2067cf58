/*
 * Submits a task to ThreadPool and drops the future, so callers cannot cancel it.
 */
package com.aliyun.alink.business.devicecenter;

public class TaskExecutor {
    public static void execute(Runnable runnable) {
        ThreadPool.submit(runnable);
    }
}
