/*
 * Runs broadcast Wi-Fi provisioning on a single shared instance. startConfig resets any earlier
 * run, registers a handler on CoapClient's notify path and schedules a repeating send of one fixed
 * payload. The first report whose productKey and deviceName match the params ends the run through
 * stopConfig and delivers a success result on the main thread.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPConstant;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Broadcast provisioning: the router's ssid and password are sent on the air every second, for
 * devices that wait for them without a network; the device joins the router and reports itself.
 */
public class BroadcastStrategy implements DeviceStrategy {
    private static final String TAG = "AWSS-BroadcastStrategy";
    private static final BroadcastStrategy instance = new BroadcastStrategy("broadcast");

    private final String mode;
    private ProvisionState provisionState = ProvisionState.IDLE;
    private IAlcsCoAPResHandler responseHandler = null;
    private Future sendTask = null;
    /**
     * -1 means no request is in flight; CoapClient.cancelRequest ignores -1, so a cancel before
     * the first send does nothing.
     */
    private long requestId = -1;

    BroadcastStrategy(String mode) {
        this.mode = mode;
    }

    public static BroadcastStrategy getInstance() {
        return instance;
    }

    @Override
    public void startConfig(final ConfigCallback callback, ConfigParams configParams) throws Exception {
        ALog.d(TAG, "startConfig mode=" + mode + " configParams=" + configParams);
        // Clears the timer and handler of a previous run, so two runs never send or listen at the
        // same time.
        stopConfig();
        // configParams must be a DeviceConfigParams, otherwise this cast throws before the new run
        // starts.
        final DeviceConfigParams params = (DeviceConfigParams) configParams;
        provisionState = ProvisionState.STARTED;
        responseHandler = new LocalDeviceResHandler(new IDeviceFoundListener() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                if (!StringHelper.isEqualString(deviceInfo.productKey, params.productKey)
                        || !StringHelper.isEqualString(deviceInfo.deviceName, params.deviceName)) {
                    ALog.i(TAG, "onDeviceFound otherDeviceInfo=" + deviceInfo);
                    return;
                }
                ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(callback)
                        .setSuccess(true)
                        .setDeviceInfo(deviceInfo));
                // stopConfig leaves the state IDLE, so FINISHED has to be set after it.
                stopConfig();
                provisionState = ProvisionState.FINISHED;
            }
        });
        CoapClient.getInstance().registerResponseHandler(responseHandler);

        // Built once and reused. With mode "broadcast" the method is awss.broadcast.provision, and
        // the params carry ssid and passwd.
        final String payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new MapBuilder<String, Object>(2).put("ssid", params.ssid).put("passwd", params.password).getMap())
                .method("awss." + mode + ".provision")
                .build()
                .toString();
        // With an initial delay of 0 and a period of 1 second, the first send happens at once,
        // then one per second until stopConfig cancels the task.
        sendTask = ThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                send(payload);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void send(String payload) {
        // Only the latest send keeps an id, so the previous request is cancelled first.
        CoapClient.getInstance().cancelRequest(requestId);
        AlcsCoAPRequest request = new AlcsCoAPRequest(AlcsCoAPConstant.Code.POST, AlcsCoAPConstant.Type.NON);
        request.setPayload(payload);
        request.setMulticast(1);
        // The limited broadcast address on the standard CoAP port 5683; the path ends in the mode,
        // for example /sys/awss/provision/broadcast.
        request.setURI("255.255.255.255:5683/sys/awss/provision/" + mode);
        requestId = CoapClient.getInstance().sendRequest(request, null);
    }

    @Override
    public void stopConfig() {
        ALog.d(TAG, "stopConfig mode=" + mode);
        if (sendTask != null) {
            sendTask.cancel(true);
            sendTask = null;
        }
        CoapClient.getInstance().cancelRequest(requestId);
        requestId = -1;
        CoapClient.getInstance().unregisterResponseHandler(responseHandler);
        responseHandler = null;
        provisionState = ProvisionState.IDLE;
    }

    @Override
    public ProvisionState getProvisionState() {
        return provisionState;
    }
}
