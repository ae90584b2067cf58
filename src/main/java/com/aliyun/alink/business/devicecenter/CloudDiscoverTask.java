/*
 * Runs one poll of the cloud enrollee list. Each run builds a request from the chain's params plus
 * page 1 with a page size of 100, and sends it through TransitoryClient; CloudDiscoverCallback
 * handles the reply. notifyDevices wraps a device list in a DiscoverResultTask and posts it
 * through ContextHolder. That task is given this task, so it can reach the listener.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

import java.util.List;

class CloudDiscoverTask implements Runnable {
    final CloudDiscoverChain chain;
    final IDeviceDiscoveryListener listener;

    CloudDiscoverTask(CloudDiscoverChain chain,
                      IDeviceDiscoveryListener listener) {
        this.chain = chain;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Only the first page of 100 entries is asked for, so a list longer than 100 is cut off by
        // this request.
        IoTRequest request = new IoTRequestBuilder()
            .setPath("/awss/enrollee/list/get")
            .setApiVersion("1.0.2")
            .setAuthType("iotAuth")
            .setParams(chain.params)
            .addParam("pageSize", 100)
            .addParam("pageNum", 1)
            .build();

        // The call returns before the reply arrives. Devices reach the listener later through the
        // callback and notifyDevices.
        TransitoryClient.getInstance().request(request, new CloudDiscoverCallback(this));
    }

    final void notifyDevices(final List<DeviceInfo> devices) {
        ContextHolder.getInstance().post(new DiscoverResultTask(this, devices));
    }
}
