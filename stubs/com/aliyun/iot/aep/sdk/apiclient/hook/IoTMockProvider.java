// Replacement for the IoT SDK's mock provider hook: sees each request before it goes out and
// each result before the request's callback does.
package com.aliyun.iot.aep.sdk.apiclient.hook;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;

public abstract class IoTMockProvider {

    public IoTMockProvider() {
    }

    /**
     * Called before the request goes out; the request goes on only once
     * payloadCallback.onIoTRequestPayloadReady() is called. The payload may be changed first.
     */
    public abstract void onInterceptSend(IoTRequest request, IoTRequestPayload payload, IoTRequestPayloadCallback payloadCallback);

    /** Hands the failure to the request's callback. */
    public void onInterceptFailure(IoTRequest request, IoTRequestPayload payload, Exception e, IoTCallback callback) {
        if (callback != null) {
            callback.onFailure(request, e);
        }
    }

    /** Hands the response to the request's callback. */
    public void onInterceptResponse(IoTRequest request, IoTRequestPayload payload, IoTResponse response, IoTCallback callback) {
        if (callback != null) {
            callback.onResponse(request, response);
        }
    }
}
