// Replacement for the IoT SDK's request payload: the body one request carries to the cloud.
package com.aliyun.iot.aep.sdk.apiclient.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IoTRequestPayload {

    private final String id = UUID.randomUUID().toString();
    private final String apiVersion;
    private final String language;
    private String iotToken;
    private final Map<String, Object> params;

    public IoTRequestPayload(String apiVersion, String language, Map<String, Object> params) {
        this.apiVersion = apiVersion;
        this.language = language;
        this.params = new LinkedHashMap<>(params);
    }

    public String getId() {
        return id;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getLanguage() {
        return language;
    }

    /** The IoT token an auth provider put on the payload, or null. */
    public String getIoTToken() {
        return iotToken;
    }

    public void setIoTToken(String iotToken) {
        this.iotToken = iotToken;
    }

    /** The params that go out; a mock provider may change them before the send goes on. */
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("apiVer", apiVersion);
            json.put("language", language);
            json.put("params", new JSONObject(params));
        } catch (JSONException e) {
            return super.toString();
        }
        return json.toString();
    }
}
