// Replacement for the IoT SDK's API gateway client interface (written from its callers).
package com.aliyun.iot.aep.sdk.apiclient;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

public interface IoTAPIClient {

    /** Sends the request; the callback is called once, on a background thread. */
    void send(IoTRequest request, IoTCallback callback);
}
