package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * New phone-AP flow: waits on the hotspot for the device of the params, then sends it the router's
 * credentials. A failed switch (refused, or no answer within the switch timeout) ends the config
 * with a failure result.
 */
class SwitchApDiscoveryListener implements HotspotHelper.IPAPDiscoveryListener, PhoneApConfig.SwitchApListener {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;
    final DeviceConfigParams params;
    final ConfigCallback callback;

    SwitchApDiscoveryListener(PhoneApConfig phoneApConfig, DeviceConfigParams params, ConfigCallback callback) {
        this.phoneApConfig = phoneApConfig;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onFound(LocalDevice device) {
        ALog.d(TAG, "onFound device=" + device);
        if (device == null || !StringHelper.isEqual(device.productKey, params.productKey)
                || !StringHelper.isEqual(device.deviceName, params.deviceName)) {
            ALog.i(TAG, "onFound other device, ignore.");
            return;
        }
        phoneApConfig.stopDiscovery();
        phoneApConfig.switchAp(device, params.ssid, params.password, 1, this);
    }

    @Override
    public void onSucc() {
        ALog.i(TAG, "switchAp onSucc, wait for the device on the router network.");
    }

    @Override
    public void onFail(String msg) {
        ALog.w(TAG, "switchAp onFail msg=" + msg);
        // msg is the codeName of the error that ended the switch.
        DCErrorCode error = "TIMEOUT".equals(msg) ? DCErrorCode.TIMEOUT()
                : "PARAMS_ERROR".equals(msg) ? DCErrorCode.PARAMS_ERROR()
                : "SERVER_FAIL".equals(msg) ? DCErrorCode.SERVER_FAIL() : DCErrorCode.SDK_ERROR();
        ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(callback).setSuccess(false)
                .setError(error.setMsg("switchApFail")));
        phoneApConfig.setProvisionState(ProvisionState.FINISHED);
        phoneApConfig.stopConfig();
    }
}
