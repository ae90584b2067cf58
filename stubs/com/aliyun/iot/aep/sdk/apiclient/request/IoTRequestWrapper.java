// Replacement for the IoT SDK's wire-level request: the request, its payload and where it goes.
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

public class IoTRequestWrapper {

    private final IoTRequest request;
    private final IoTRequestPayload payload;
    private final Scheme scheme;
    private final String host;

    public IoTRequestWrapper(IoTRequest request, IoTRequestPayload payload, Scheme scheme, String host) {
        this.request = request;
        this.payload = payload;
        this.scheme = scheme;
        this.host = host;
    }

    public IoTRequest getRequest() {
        return request;
    }

    public IoTRequestPayload getPayload() {
        return payload;
    }

    public Scheme getScheme() {
        return scheme;
    }

    /** The host the request goes to: its own, else the client's. */
    public String getHost() {
        return host;
    }

    public String getUrl() {
        return (scheme == Scheme.HTTP ? "http" : "https") + "://" + host + request.getPath();
    }

    @Override
    public String toString() {
        return getUrl() + " " + payload;
    }
}
