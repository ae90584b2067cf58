// Replacement for the IoT tools' error value: a code and a message.
package com.aliyun.alink.linksdk.tools;

public class AError {

    private int code;
    private String msg;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
