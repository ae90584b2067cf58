package com.aliyun.alink.business.devicecenter;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The worker threads of the device center. cancel(true) on a returned future interrupts the task.
 */
public class ThreadPool {
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }
}
