// Replacement for the IoT tools' Alink request: {"id","version","method","params"} as JSON text.
package com.aliyun.alink.linksdk.tools.log;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class Request {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String id;
    private final String version;
    private final String method;
    private final Object params;

    private Request(Builder builder) {
        id = String.valueOf(NEXT_ID.incrementAndGet());
        version = builder.version;
        method = builder.method;
        params = builder.params;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("version", version);
        json.put("method", method);
        json.put("params", params);
        return json.toJSONString();
    }

    public static class Builder {
        private String version;
        private String method;
        private Object params;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder params(Object params) {
            this.params = params;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
