/*
 * Holds a CoAP request body and turns it into JSON with fastjson. The inner Builder writes
 * straight into its enclosing instance and build returns that same instance, so a builder is
 * created as new CoapRequestPayload().new Builder().
 */
package com.aliyun.alink.business.devicecenter.channel.coap.request;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * A CoAP request body: {"version":..,"method":..,"params":{..}}. toString gives the JSON text.
 */
public class CoapRequestPayload {
    public String version;
    public String method;
    public Map<String, Object> params;

    /**
     * Fills the payload it was created from: new CoapRequestPayload().new Builder().
     */
    public class Builder {
        public Builder version(String version) {
            CoapRequestPayload.this.version = version;
            return this;
        }

        public Builder method(String method) {
            CoapRequestPayload.this.method = method;
            return this;
        }

        public Builder params(Map<String, Object> params) {
            CoapRequestPayload.this.params = params;
            return this;
        }

        /**
         * The set-prefixed methods are aliases of the plain ones.
         */
        public Builder setVersion(String version) {
            return version(version);
        }

        public Builder setMethod(String method) {
            return method(method);
        }

        public Builder setParams(Map<String, Object> params) {
            return params(params);
        }

        /**
         * Returns the same object, not a copy, so later Builder calls still change the returned
         * payload.
         */
        public CoapRequestPayload build() {
            return CoapRequestPayload.this;
        }
    }

    @Override
    public String toString() {
        // Serializes version, method and params; TokenRequest sends this text as the request
        // payload.
        return JSON.toJSONString(this);
    }
}
