/*
 * Continues phone-AP provisioning after the switch-AP step: success sends the provisioning request
 * to the device held by the SwitchApTask, while failure is only logged.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.linksdk.tools.ALog;

class SwitchApCallback implements PhoneApConfig.SwitchApListener {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final SwitchApTask task;

    SwitchApCallback(SwitchApTask task) {
        this.task = task;
    }

    @Override
    public void onSucc() {
        ALog.i(TAG, "switchAP onSucc");
        // 发送起设备 ssid
        task.phoneApConfig.sendProvisionRequest2Device(task.device, task.configParams);
    }

    @Override
    public void onFail(String msg) {
        ALog.w(TAG, "switchAP onFail msg=" + msg);
    }
}
