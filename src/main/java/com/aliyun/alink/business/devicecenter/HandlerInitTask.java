package com.aliyun.alink.business.devicecenter;

import android.os.Looper;

class HandlerInitTask implements Runnable {
    final RouterInfoChecker checker;

    HandlerInitTask(RouterInfoChecker routerInfoChecker) {
        this.checker = routerInfoChecker;
    }

    /**
     * Binds the handler to the main looper. The checker's constructor runs it on its own thread.
     */
    public void run() {
        this.checker.handler = this.checker.new RouterCheckHandler(Looper.getMainLooper());
    }
}
