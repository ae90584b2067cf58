// Replacement for the IoT SDK's thread helper.
package com.aliyun.alink.linksdk.tools;

import android.os.Handler;
import android.os.Looper;

public class ThreadTools {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs inline when already on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
