// Replacement for the IoT SDK's API client factory: hands out the one shared client.
package com.aliyun.iot.aep.sdk.apiclient;

public class IoTAPIClientFactory {

    public IoTAPIClientFactory() {
    }

    public IoTAPIClient getClient() {
        return IoTAPIClientImpl.getInstance();
    }
}
