/*
 * Runs a one-shot timeout on the looper from ThreadHelper. startTimeout posts a delayed message,
 * and the handler calls the listener's onTimout when that message arrives. Only one timeout is
 * pending at a time.
 */
package com.aliyun.alink.business.devicecenter;

import android.os.Handler;
import android.os.Message;

public class TimeoutTimer {
    private TimeoutHandler handler = null;

    public TimeoutTimer(TimeoutListener timeoutListener){
        handler = new TimeoutHandler(timeoutListener);
    }


    public void startTimeout(int milliseconds){
        if (handler != null){
            // Removing the pending message first restarts the countdown. Calling
            // startTimeout(1000) at 0 ms and again at 500 ms fires once, near 1500 ms.
            handler.removeMessages(MSG_WHAT_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT,milliseconds);
        }
    }

    public void cancelTimeout(){
        if (handler != null){
            // Only messages not yet delivered are dropped, so a callback that is already running
            // continues.
            handler.removeMessages(MSG_WHAT_TIMEOUT);
        }
    }

    /**
     * Because the class is static, the handler holds no reference to the outer timer.
     */
    static final class TimeoutHandler extends Handler {
        private TimeoutListener listener = null;

        public TimeoutHandler(TimeoutListener listener) {
            super(ThreadHelper.getInstance().getLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    case MSG_WHAT_TIMEOUT:
                        if (listener != null){
                            listener.onTimout();
                        }
                        break;
                }
            }
        }
    }


    public interface TimeoutListener {
        void onTimout();
    }


    private static final int MSG_WHAT_TIMEOUT = 2309;

}
