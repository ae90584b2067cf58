/*
 * Starts one HandlerThread when the class loads and shares its looper with every caller.
 */
package com.aliyun.alink.business.devicecenter;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background looper thread for timers.
 */
public class ThreadHelper {
    private static final ThreadHelper instance = new ThreadHelper();

    private final HandlerThread thread;

    private ThreadHelper() {
        thread = new HandlerThread("AWSS-ThreadHelper");
        // Started in the constructor, so getLooper returns a looper rather than the null an
        // unstarted HandlerThread gives.
        thread.start();
    }

    public static ThreadHelper getInstance() {
        return instance;
    }

    public Looper getLooper() {
        return thread.getLooper();
    }
}
