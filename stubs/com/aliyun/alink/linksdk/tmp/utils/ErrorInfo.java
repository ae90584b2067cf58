// Replacement for the thing SDK's error description: a code and a message.
package com.aliyun.alink.linksdk.tmp.utils;

public class ErrorInfo {

    private final int errorCode;
    private final String errorMsg;

    public ErrorInfo(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "ErrorInfo{" + errorCode + ", " + errorMsg + "}";
    }
}
