/*
 * Confirms provisioning by watching rediscovered devices for the one that was configured. For each
 * valid entry whose deviceName and productKey equal the params, it reports success through
 * ContextHolder with that DeviceInfo, marks the owner FINISHED and calls the owner's stopConfig,
 * which tears everything down and resets the state to IDLE.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.api.discovery.IDeviceDiscoveryListener;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.List;

class ProvisionDiscoveryListener implements IDeviceDiscoveryListener {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig owner;
    final DeviceConfigParams params;
    final ConfigCallback callback;

    ProvisionDiscoveryListener(PhoneApConfig owner, DeviceConfigParams params, ConfigCallback callback) {
        this.owner = owner;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onDeviceFound(DiscoveryType discoveryType, List<DeviceInfo> deviceInfoList) {
        ALog.llog((byte) 1, TAG, "onDeviceFound phoneAp type=" + discoveryType + ",deviceInfoList=" + deviceInfoList);
        // A null or empty list is ignored; later discovery batches arrive through further calls.
        if (deviceInfoList == null || deviceInfoList.size() < 1) {
            return;
        }

        for (int i = 0; i < deviceInfoList.size(); ++i) {
            DeviceInfo info = deviceInfoList.get(i);
            if (info == null || !info.isValid()) {
                continue;
            }
            // Both deviceName and productKey must match. Null entries and entries that fail
            // isValid are skipped.
            if (StringUtil.isEqual(info.deviceName, params.deviceName) &&
                    StringUtil.isEqual(info.productKey, params.productKey)) {
                ALog.i(TAG, "onDeviceFound phoneAp config success.");
                ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(callback).setSuccess(true).setDeviceInfo(info));
                // FINISHED is set before stopConfig so that startListenConfigSuccess ignores any
                // late trigger while the teardown runs.
                owner.setProvisionState(ProvisionState.FINISHED);
                owner.stopConfig();
            }
        }
    }
}
