/*
 * Forwards fixed-rate scheduling to ThreadPool's shared executor; cancel on the returned future
 * stops later runs.
 */
package com.aliyun.alink.business.devicecenter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduleHelper {
    public static ScheduledFuture scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return ThreadPool.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }
}
