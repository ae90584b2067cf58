/*
 * Runs config fetches on one background HandlerThread started at construction. fetchConfig posts a
 * task, so fetches run one at a time in posting order. A task stores a non-empty, changed result
 * through SimpleConfigManager.updateConfig and then notifies the entry's listener, either on this
 * thread or through the manager's callbackDispatcher when needUIThread is true.
 */
package com.aliyun.iot.aep.configmanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

class ConfigFetcher {
    HandlerThread thread;
    Handler handler;

    public ConfigFetcher() {
        thread = new HandlerThread("config_fetcher");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void fetchAllBackToFront() {
        // getInstance(null) only returns the existing manager and never creates one.
        for (ConfigEntry entry : SimpleConfigManager.getInstance(null).backToFrontList) {
            fetchConfig(entry);
        }
    }

    public void fetchConfig(ConfigEntry entry) {
        handler.post(new FetchTask(entry));
    }

    private static class FetchTask implements Runnable {
        ConfigEntry entry;

        public FetchTask(ConfigEntry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {

            String newValue = entry.requestAdapter.doRequest();
            // A null or empty result counts as a failed fetch, and a result equal to the cached
            // value counts as no change; in both cases the cache and listener are left alone.
            if (!TextUtils.isEmpty(newValue) && !TextUtils.equals(entry.value, newValue)) {
                SimpleConfigManager.getInstance(null).updateConfig(entry.key, newValue);
                if (entry.listenerAdapter != null) {
                    if (entry.listenerAdapter.needUIThread()) {
                        SimpleConfigManager.getInstance(null).callbackDispatcher.dispatch(entry);
                    } else {
                        entry.listenerAdapter.onConfigChanged(newValue);
                    }
                }
            }
        }
    }
}
