// Replacement for the thing SDK's result holder: named values, given to the caller as JSON text.
package com.aliyun.alink.linksdk.tmp.api;

import org.json.JSONObject;

public class OutputParams {

    private final JSONObject values = new JSONObject();

    public OutputParams put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public String toJson() {
        return values.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
