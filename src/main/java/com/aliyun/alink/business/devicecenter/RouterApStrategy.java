/*
 * Runs router-AP provisioning as a single shared instance. startConfig stops any earlier run,
 * checks the productKey and registers a response handler that passes enrollee reports to
 * RouterApDeviceFoundListener. It then submits a RouterApStartTask to the thread pool. Once router
 * info is obtained, subscribeRouterEvent subscribes over CoAP to the gateway's router event
 * notifications. stopConfig undoes these steps: it clears startTask, unregisters the handler,
 * cancels the request and the submitted task, resets the state to IDLE and unsubscribes.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * router ap 配网
 */
public class RouterApStrategy implements DeviceStrategy {
    private static final String TAG = "AWSS-AlinkRouterAPConfigStrategy";

    /**
     * Handle to the submitted start task, kept so cancelSetupTask can interrupt it.
     */
    private Future configFuture = null;
    /**
     * The running start task. Router-info and enrollee answers of any other (stopped or earlier)
     * run are ignored.
     */
    volatile RouterApStartTask startTask = null;
    private IAlcsCoAPResHandler responseHandler = null;
    private AlcsCoAPRequest request = null;
    /**
     * -1 means no request is outstanding, and cancelRequest then skips the CoapClient call.
     */
    private long requestId = -1;
    /**
     * Starts IDLE, moves to PREPARING in startConfig and FINISHED on a missing productKey, and
     * returns to IDLE in stopConfig.
     */
    private ProvisionState provisionState = ProvisionState.IDLE;
    /**
     * Set in subscribeRouterEvent and read by stopConfig to unsubscribe from the same URI; null
     * before any subscription and after a stop.
     */
    private String coapUri = null;

    private RouterApStrategy() {
    }

    public static RouterApStrategy getInstance() {
        return Holder.instance;
    }

    /**
     * The nested holder creates the instance on the first getInstance call, with class
     * initialization making that creation happen once.
     */
    static class Holder {
        private static final RouterApStrategy instance = new RouterApStrategy();
    }

    @Override
    public void startConfig(ConfigCallback callback, ConfigParams configParams) throws Exception {
        ALog.d(TAG, "startConfig RouterAP configParams=" + configParams);
        // Stopping first clears the previous run's handler, request and task, so two runs never
        // overlap.
        stopConfig();

        final DeviceConfigParams params = (DeviceConfigParams) configParams;
        setProvisionState(ProvisionState.PREPARING);
        // An empty productKey fails at once with subcode 60201 and the current PREPARING state as
        // extra, then moves to FINISHED without sending anything.
        if (TextUtils.isEmpty(params.productKey)) {
            ContextHolder.getInstance().notifyResult(new ProvisionResult()
                    .setCallback(callback)
                    .setSuccess(false)
                    .setErrorCode(DCErrorCode.PARAMS_ERROR().setMsg("productKey=empty").setSubcode(60201).setExtra(getProvisionState())));
            setProvisionState(ProvisionState.FINISHED);
            return;
        }

        // 注册接收 route event 上报
        unregisterResponseHandler();
        // The old handler was removed just before, so enrollee reports reach only this run's
        // listener.
        responseHandler = new LocalDeviceResHandler(new RouterApDeviceFoundListener(this, params, callback));
        CoapClient.getInstance().registerResponseHandler(responseHandler);

        // 发送 router 配网，获取 router info 消息
        TraceHelper.trackEvent("ALP_routerRequestEnrolleeStart", null);
        // startTask is set before submission, so it already names this run when the task starts.
        startTask = new RouterApStartTask(this, configParams, callback);
        configFuture = ThreadPoolHelper.submit(startTask);
    }

    // 获取 router info 后订阅设备上报事件
    void subscribeRouterEvent(DeviceInfo routerInfo) {
        ALog.d(TAG, "subcribeRouterEvent routerInfo=" + routerInfo);
        // 发送订阅 router device event 消息
        cancelRequest(request, requestId);

        // A previous subscription was cancelled above. The URI is the gateway IP followed by port
        // 5683 and the notification path, and it is stored for stopConfig.
        coapUri = RouterInfoChecker.getInstance().getGatewayIp()
                + ":5683/sys/awss/router/event/notification/get";
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new HashMap<String, Object>())
                .method("awss.router.event.notification.get")
                .build();
        ALog.d(TAG, "coapUri=" + coapUri);
        TraceHelper.trackEvent("ALP_routerSubscribeStart", null);
        requestId = CoapClient.getInstance().subscribe(payload.toString(), coapUri, new RouterSubscribeHandler(this));
    }

    @Override
    public void stopConfig() {
        ALog.d(TAG, "stopConfig");
        // Cleared first, so answers tied to the running task are dropped from the moment stopping
        // begins.
        startTask = null;
        CoapClient.getInstance().unregisterResponseHandler(responseHandler);
        cancelRequest(request, requestId);
        cancelSetupTask();
        setProvisionState(ProvisionState.IDLE);
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new HashMap<String, Object>())
                .method("awss.router.event.notification.get")
                .build();
        // The payload is rebuilt with the same method as the subscription so the matching
        // subscription is removed; coapUri is still null here if no subscription was made.
        CoapClient.getInstance().unsubscribe(payload.toString(), coapUri);
        coapUri = null;
    }

    private void unregisterResponseHandler() {
        if (null != responseHandler) {
            CoapClient.getInstance().unregisterResponseHandler(responseHandler);
            responseHandler = null;
        }
    }

    @Override
    public ProvisionState getProvisionState() {
        return provisionState;
    }

    void setProvisionState(ProvisionState provisionState) {
        this.provisionState = provisionState;
    }

    /**
     * The extra that failures carry: the state provisioning stopped in.
     */
    Object getProvisionExtra() {
        return getProvisionState();
    }

    /**
     * The parameters shadow the fields; callers pass the field values, and requestId is not reset
     * here.
     */
    private void cancelRequest(AlcsCoAPRequest request, long requestId) {
        if (null != request) {
            request.cancel();
        }
        if (-1 != requestId) {
            CoapClient.getInstance().cancelRequest(requestId);
        }
    }

    private void cancelSetupTask() {
        // cancel(true) interrupts the start task if it is still running; the future is dropped
        // either way.
        if (null != configFuture && !configFuture.isDone()) {
            configFuture.cancel(true);
        }
        configFuture = null;
    }
}
