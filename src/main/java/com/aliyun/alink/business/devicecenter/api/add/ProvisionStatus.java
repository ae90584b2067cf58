package com.aliyun.alink.business.devicecenter.api.add;

/**
 * An intermediate provisioning status: a code and a message.
 */
public class ProvisionStatus {
    private final int code;
    private final String message;

    public ProvisionStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
