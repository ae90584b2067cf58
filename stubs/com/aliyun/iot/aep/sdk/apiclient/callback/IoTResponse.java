// Replacement for the IoT SDK's API response: the cloud's answer to one request.
package com.aliyun.iot.aep.sdk.apiclient.callback;

import org.json.JSONException;
import org.json.JSONObject;

public class IoTResponse {

    private final String id;
    private final int code;
    private final String message;
    private final String localizedMsg;
    private final Object data;

    public IoTResponse(String id, int code, String message, String localizedMsg, Object data) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.localizedMsg = localizedMsg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getLocalizedMsg() {
        return localizedMsg;
    }

    /** The answer's data as JSON values (JSONObject, JSONArray, String, Number, Boolean) or null. */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("code", code);
            json.put("message", message);
            json.put("localizedMsg", localizedMsg);
            json.put("data", data);
        } catch (JSONException e) {
            return super.toString();
        }
        return json.toString();
    }
}
