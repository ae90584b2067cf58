/*
 * Carries an add-device error and serializes it to JSON for logs. Static factories build codes "0"
 * and "101" to "105", and chaining setters fill in the details.
 */
package com.aliyun.alink.business.devicecenter.base;

import com.alibaba.fastjson.JSON;

/**
 * An add-device error: code, codeName, subcode and msg. msg is never null.
 */
public class DCErrorCode {
    public String code;
    public String codeName;
    public int subcode;
    public String msg = "";
    public Object extra;

    public DCErrorCode(String code, String codeName) {
        this.code = code;
        this.codeName = codeName;
    }

    /**
     * Each factory returns a new object, so calling setMsg on one result never changes another.
     */
    public static DCErrorCode SUCCESS() {
        return new DCErrorCode("0", "SUCCESS");
    }

    public static DCErrorCode PARAMS_ERROR() {
        return new DCErrorCode("101", "PARAMS_ERROR");
    }

    public static DCErrorCode NETWORK_ERROR() {
        return new DCErrorCode("102", "NETWORK_ERROR");
    }

    public static DCErrorCode SERVER_FAIL() {
        return new DCErrorCode("103", "SERVER_FAIL");
    }

    public static DCErrorCode SDK_ERROR() {
        return new DCErrorCode("104", "SDK_ERROR");
    }

    public static DCErrorCode TIMEOUT() {
        return new DCErrorCode("105", "TIMEOUT");
    }

    /**
     * Returns this for chaining, as in TIMEOUT().setMsg("provisionTimeout").
     */
    public DCErrorCode setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public DCErrorCode setSubcode(int subcode) {
        this.subcode = subcode;
        return this;
    }

    public DCErrorCode setExtra(Object extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public String toString() {
        // fastjson serializes the public fields, extra included.
        return JSON.toJSONString(this);
    }
}
