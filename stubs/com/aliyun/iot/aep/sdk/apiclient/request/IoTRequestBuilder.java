// Replacement for the IoT SDK's request builder.
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import java.util.LinkedHashMap;
import java.util.Map;

public class IoTRequestBuilder {

    private Scheme scheme = Scheme.HTTPS;
    private String host;
    private String path = "/";
    private String apiVersion = "1.0.0";
    private String authType;
    private Map<String, Object> params = new LinkedHashMap<>();

    public IoTRequestBuilder() {
    }

    public IoTRequestBuilder setScheme(Scheme scheme) {
        this.scheme = scheme;
        return this;
    }

    public IoTRequestBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public IoTRequestBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public IoTRequestBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public IoTRequestBuilder setAuthType(String authType) {
        this.authType = authType;
        return this;
    }

    /** Replaces the params with a copy of the given map (null gives none). */
    public IoTRequestBuilder setParams(Map<String, ?> params) {
        this.params = new LinkedHashMap<>();
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public IoTRequestBuilder addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public IoTRequest build() {
        return new IoTRequest(scheme, host, path, apiVersion, authType, params);
    }
}
