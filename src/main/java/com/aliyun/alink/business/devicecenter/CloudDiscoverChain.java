/*
 * Polls the cloud for devices waiting to be provisioned. startDiscover schedules a
 * CloudDiscoverTask to run at once and then every 10 seconds, and each run reads this chain's
 * params. stopDiscover cancels that schedule. Since every start cancels the previous task first,
 * discoverTask holds at most one schedule.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CloudDiscoverChain implements IDiscoverChain {
    private ScheduledFuture discoverTask = null;
    /**
     * Sent with every poll. A null argument is replaced by an empty map, so the task can hand it
     * to the request builder without a null check.
     */
    Map params = null;

    public CloudDiscoverChain(Map params) {
        this.params = params;
        if (this.params == null) {
            this.params = new HashMap();
        }
    }

    @Override
    public void startDiscover(IDeviceDiscoveryListener listener) {
        ALog.d("AWSS-CloudDiscoverChain", "startDiscover");

        // Cancelling first makes a repeated start replace the running poll instead of adding a
        // second one beside it.
        cancelTask();
        discoverTask = ScheduleHelper.scheduleAtFixedRate(new CloudDiscoverTask(this, listener),
            0, 10, TimeUnit.SECONDS);
    }

    @Override
    public void stopDiscover() {
        ALog.d("AWSS-CloudDiscoverChain", "stopDiscover");

        cancelTask();
    }

    private void cancelTask() {
        if (discoverTask != null) {
            // cancel(true) may interrupt a run that is in progress. Nulling the field turns a
            // later cancel into a no-op.
            discoverTask.cancel(true);
            discoverTask = null;
        }
    }
}
