/*
 * Starts router-assisted provisioning of the enrollee named in config. If config already holds
 * both registrar keys, run uses them. Otherwise it asks RouterInfoChecker for the router's info
 * and resumes through RouterInfoCallback and continueWithRouterInfo. startRouterConfig then
 * subscribes to the router's events and calls /awss/enrollee/connect so the cloud has the router
 * connect the enrollee; RouterEnrolleeCallback handles that reply. config is cast to
 * RouterApConfigParams throughout, so any other ConfigParams type fails with ClassCastException.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

/**
 * 开启路由配网任务，去获取路由器信息，或者直接使用输入的路由信息
 */
class RouterApStartTask implements Runnable {
    /**
     * Must be a RouterApConfigParams. When router info is fetched, the task writes the registrar
     * keys into this object.
     */
    final ConfigParams config;
    final IConfigCallback callback;
    final RouterApStrategy strategy;

    RouterApStartTask(RouterApStrategy strategy, ConfigParams config, IConfigCallback callback) {
        this.strategy = strategy;
        this.config = config;
        this.callback = callback;
    }

    /**
     * Static entry that RouterInfoCallback uses to continue with the router info it fetched: the
     * router becomes the registrar (reg keys) of the enrollee named in config.
     */
    static void continueWithRouterInfo(RouterApStartTask task, DeviceInfo routerInfo) {
        ((RouterApConfigParams)task.config).regProductKey = routerInfo.productKey;
        ((RouterApConfigParams)task.config).regDeviceName = routerInfo.deviceName;
        task.startRouterConfig(((RouterApConfigParams)task.config).toDeviceInfo());
    }

    @Override
    public void run() {
        // Both registrar keys are required. If only one is set, router info is fetched and both
        // keys are overwritten with the router's values.
        if (TextUtils.isEmpty(((RouterApConfigParams)config).regProductKey) //
            || TextUtils.isEmpty(((RouterApConfigParams)config).regDeviceName)) {
            ALog.i("AWSS-AlinkRouterAPConfigStrategy", "startConfig RAP get router device info first.");
            // Returns at once; work continues in RouterInfoCallback. That callback drops the
            // result if strategy.startTask no longer points to this task.
            getRouterInfo(new RouterInfoCallback(this));
        } else {
            ALog.w("AWSS-AlinkRouterAPConfigStrategy", "startConfig RAP use use set device info.");
            startRouterConfig(((RouterApConfigParams)config).toDeviceInfo());
        }
    }

    /**
     * Each step has its own try, so an exception from subscribeRouterEvent still lets
     * requestEnrollee run. Exceptions are only logged; no result is reported for them.
     */
    private void startRouterConfig(DeviceInfo routerInfo) {
        try {
            strategy.subscribeRouterEvent(routerInfo);
        } catch (Exception e) {
            ALog.w("AWSS-AlinkRouterAPConfigStrategy", "startRouterConfig subcribeRouterEvent exception=" + e);
        }

        try {
            requestEnrollee(routerInfo);
        } catch (Exception e) {
            ALog.w("AWSS-AlinkRouterAPConfigStrategy", "startRouterConfig requestEnrollee exception=" + e);
        }
    }

    private void requestEnrollee(DeviceInfo deviceInfo) {
        ALog.d("AWSS-AlinkRouterAPConfigStrategy", "startConfig requestEnrollee data=" + deviceInfo);

        // The router goes in as the registrar (reg keys) and the target device as the enrollee.
        // Both pairs are read from the same DeviceInfo.
        IoTRequest ioTRequest = new IoTRequestBuilder()
            .setApiVersion("1.0.2")
            .setPath("/awss/enrollee/connect")
            .setAuthType("iotAuth")
            .addParam("regDeviceName", deviceInfo.regDeviceName)
            .addParam("regProductKey", deviceInfo.regProductKey)
            .addParam("enrolleeDeviceName", deviceInfo.deviceName)
            .addParam("enrolleeProductKey", deviceInfo.productKey)
            .build();

        // 标记状态,为正在请求enrollee/connect接口
        strategy.setProvisionState(ProvisionState.PREPARED);

        // 发起云端http请求去让路由器连接指定的从设备
        TransitoryClient.getInstance().request(ioTRequest, new RouterEnrolleeCallback(this));
    }

    /**
     * The callback passed here is always the RouterInfoCallback created in run, which continues or
     * fails the provisioning.
     */
    private void getRouterInfo(IResultCallback<DeviceInfo> getRouterCB) {
        ALog.d("AWSS-AlinkRouterAPConfigStrategy", "startConfig getRouterInfo");
        RouterInfoChecker.getInstance().getRouterInfo(getRouterCB);
    }
}
