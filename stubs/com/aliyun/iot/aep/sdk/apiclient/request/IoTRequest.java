// Replacement for the IoT SDK's API request, as IoTRequestBuilder builds it.
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class IoTRequest {

    private final Scheme scheme;
    private final String host;
    private final String path;
    private final String apiVersion;
    private final String authType;
    private final Map<String, Object> params;

    IoTRequest(Scheme scheme, String host, String path, String apiVersion, String authType, Map<String, Object> params) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.apiVersion = apiVersion;
        this.authType = authType;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public Scheme getScheme() {
        return scheme;
    }

    /** The request's own host, or null to use the client's host. */
    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /** The auth type, or null for a request that needs no credential. */
    public String getAuthType() {
        return authType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("scheme", scheme);
            json.put("host", host);
            json.put("path", path);
            json.put("apiVersion", apiVersion);
            json.put("authType", authType);
            json.put("params", new JSONObject(params));
        } catch (JSONException e) {
            return super.toString();
        }
        return json.toString();
    }
}
