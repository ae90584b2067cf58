/*
 * Wraps a discovery listener so that results from any worker thread are reposted through
 * ContextHolder, and can be switched off with one flag.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;

import java.util.List;

/**
 * Hands discovery results to the wrapped listener on the main thread. After cancel, results still
 * on their way are dropped.
 */
public class DiscoveryListenerAdapter implements IDeviceDiscoveryListener {
    private final IDeviceDiscoveryListener listener;
    /**
     * Volatile because cancel runs on the caller's thread while onDeviceFound and the posted
     * runnable read the flag on others.
     */
    private volatile boolean canceled;

    public DiscoveryListenerAdapter(IDeviceDiscoveryListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void onDeviceFound(final DiscoveryType discoveryType, final List<DeviceInfo> devices) {
        // This first check drops results that arrive after cancel before they are queued.
        if (canceled || listener == null) {
            return;
        }
        ContextHolder.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Checked again when the posted runnable runs, so a cancel between posting and
                // running still stops delivery.
                if (!canceled) {
                    listener.onDeviceFound(discoveryType, devices);
                }
            }
        });
    }
}
