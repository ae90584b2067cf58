/*
 * Finishes phone-AP provisioning when the configured device reports itself on the local network. A
 * report counts only if provisioning is not already FINISHED and both deviceName and productKey
 * equal those in DeviceConfigParams. Reports from other devices are ignored. On a match it posts
 * success through ContextHolder, marks the state FINISHED and stops configuration.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;

class LocalDeviceFoundListener implements LocalDeviceListener {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;
    final DeviceConfigParams params;
    final ConfigCallback callback;

    LocalDeviceFoundListener(PhoneApConfig phoneApConfig, DeviceConfigParams configParams, ConfigCallback callback) {
        this.phoneApConfig = phoneApConfig;
        this.params = configParams;
        this.callback = callback;
    }

    @Override
    public void onLocalDeviceFound(DeviceInfo info) {
        ALog.llog((byte) 1, TAG, "onLocalDeviceFound phoneAp deviceInfo=" + info);
        if (null == info) {
            return;
        }
        // Keeps a device that reports more than once from producing a second success notice.
        if (ProvisionState.FINISHED == phoneApConfig.getProvisionState()) {
            ALog.d(TAG, "provision finished return.");
            return;
        }

        // Both names must match; a device with the right productKey but another deviceName is
        // treated as a different device.
        if (!(StringHelper.isEqual(info.deviceName, params.deviceName)
                && StringHelper.isEqual(info.productKey, params.productKey))) {
            ALog.i(TAG, "onLocalDeviceFound phoneAp receive other device.");
            return;
        }

        ALog.i(TAG, "onLocalDeviceFound phoneAp config success.");
        ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(callback).setSuccess(true).setDeviceInfo(info));
        phoneApConfig.setProvisionState(ProvisionState.FINISHED);
        // phoneAp配网只需要获取一个设备的信息,停止所有配网
        phoneApConfig.stopConfig();
    }
}
