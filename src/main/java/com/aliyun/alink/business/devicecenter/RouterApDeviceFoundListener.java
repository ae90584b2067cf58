/*
 * Waits for the device being provisioned through a router to report itself. Only a report whose
 * product key and device name both equal those in params counts. For that report, it sends a
 * success result through ContextHolder to the caller's callback, marks the strategy FINISHED and
 * stops the configuration.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * 路由配网中用来监听设备上报的回调类
 */
class RouterApDeviceFoundListener implements IDeviceFoundListener {
    final RouterApConfigParams params;
    final IConfigCallback callback;
    final RouterApStrategy strategy;

    RouterApDeviceFoundListener(RouterApStrategy strategy, RouterApConfigParams params, IConfigCallback callback) {
        this.strategy = strategy;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        // Only the device named in params counts. A null or any other device is just logged,
        // and provisioning keeps waiting for the right one.
        if (deviceInfo == null //
            || !StringHelper.isEqualString(deviceInfo.productKey, params.productKey) //
            || !StringHelper.isEqualString(deviceInfo.deviceName, params.deviceName)) {
            ALog.i("AWSS-AlinkRouterAPConfigStrategy", "onDeviceFound RouterAP otherDeviceInfo=" + deviceInfo);
            return;
        }

        ALog.i("AWSS-AlinkRouterAPConfigStrategy", "onDeviceFound RouterAP Provision Success.");
        // The result carries the DeviceInfo as reported, not one built from params. The caller
        // therefore gets the fields the device itself sent.
        ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(callback)
            .setSuccess(true)
            .setDeviceInfo(deviceInfo));
        strategy.setProvisionState(ProvisionState.FINISHED);
        strategy.stopConfig();
    }
}
