// Replacement for the IoT SDK's credential error: why a credential refresh failed.
package com.aliyun.iot.aep.sdk.credential.IotCredentialManager;

public class IoTCredentialManageError {

    /** There is no signed-in session to ask a credential for. */
    public static final int ERROR_NO_SESSION = 1;

    /** ERROR_NO_SESSION or the cloud's answer code. */
    public int errorCode;
    public String detail;

    public IoTCredentialManageError(int errorCode, String detail) {
        this.errorCode = errorCode;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "IoTCredentialManageError{errorCode=" + errorCode + ", detail=" + detail + "}";
    }
}
