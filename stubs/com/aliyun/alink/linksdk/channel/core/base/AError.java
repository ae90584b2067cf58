// Replacement for the IoT channel SDK's error value: a code and a message.
package com.aliyun.alink.linksdk.channel.core.base;

public class AError {

    private int code;
    private String msg;

    public AError() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "AError{code=" + code + ", msg=" + msg + "}";
    }
}
