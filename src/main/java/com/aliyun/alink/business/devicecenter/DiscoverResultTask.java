/*
 * Carries one cloud poll's device list to the listener of the CloudDiscoverTask that made it, as a
 * Runnable that can run on any executor.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;

import java.util.List;

/**
 * Hands one poll's enrollees to the chain's listener; an empty poll reports nothing.
 */
class DiscoverResultTask implements Runnable {
    final CloudDiscoverTask task;
    final List<DeviceInfo> devices;

    DiscoverResultTask(CloudDiscoverTask task, List<DeviceInfo> devices) {
        this.task = task;
        this.devices = devices;
    }

    @Override
    public void run() {
        // A null list, an empty list or a task without a listener all stop here, so the listener
        // only gets non-empty lists.
        if (devices == null || devices.isEmpty() || task.listener == null) {
            return;
        }
        task.listener.onDeviceFound(DiscoveryType.CLOUD_ENROLLEE_DEVICE, devices);
    }
}
