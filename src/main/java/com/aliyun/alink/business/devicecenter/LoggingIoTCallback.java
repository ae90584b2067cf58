/*
 * Wraps an API callback so each failure is logged as a warning and each response through llog,
 * using the client's request and response descriptions. The wrapped callback, if any, is called
 * after logging.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

class LoggingIoTCallback implements IoTCallback {
    final TransitoryClient client;
    final IoTCallback callback;

    LoggingIoTCallback(TransitoryClient ioTApiClient, IoTCallback iotCallback) {
        client = ioTApiClient;
        callback = iotCallback;
    }

    @Override
    public void onFailure(IoTRequest request, Exception e) {
        ALog.w(TAG, "onFailure request=" + client.describeRequest(request) + ",e=" + e);
        // A null wrapped callback is allowed, and the wrapper then only logs.
        if (callback != null) {
            callback.onFailure(request, e);
        }
    }

    @Override
    public void onResponse(IoTRequest request, IoTResponse response) {
        ALog.llog((byte) 2, TAG, "onResponse request=" + client.describeRequest(request) + ",response=" + client.describeResponse(response));
        if (callback != null) {
            callback.onResponse(request, response);
        }
    }


    private static final String TAG = "AWSS-TransitoryClient";
}
