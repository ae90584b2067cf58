/*
 * A single shared client that sends each IoTRequest through a client from a new
 * IoTAPIClientFactory, wrapping the caller's callback in LoggingIoTCallback.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

/**
 * Sends the device center's cloud requests through the IoT API client, logging each result.
 */
public class TransitoryClient {
    private static final TransitoryClient instance = new TransitoryClient();

    private TransitoryClient() {
    }

    public static TransitoryClient getInstance() {
        return instance;
    }

    public void request(IoTRequest request, IoTCallback callback) {
        new IoTAPIClientFactory().getClient().send(request, new LoggingIoTCallback(this, callback));
    }

    /**
     * String.valueOf gives "null" for a null request instead of throwing; describeResponse does
     * the same.
     */
    public String describeRequest(IoTRequest request) {
        return String.valueOf(request);
    }

    public String describeResponse(IoTResponse response) {
        return String.valueOf(response);
    }
}
