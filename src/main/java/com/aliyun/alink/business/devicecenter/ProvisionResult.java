/*
 * Mutable result built by chained setters, each returning this, as in new
 * ProvisionResult().setCallback(cb).setSuccess(false).setError(code).
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

/**
 * One provisioning outcome and the callback it goes to.
 */
public class ProvisionResult {
    /**
     * Package-private, so code outside the package sets it only through setCallback.
     */
    IConfigCallback callback;
    public boolean success;
    public DeviceInfo deviceInfo;
    public DCErrorCode errorCode;
    /**
     * A new result counts as retryable until a setter says otherwise.
     */
    public boolean retryable = true;

    public ProvisionResult setCallback(IConfigCallback callback) {
        this.callback = callback;
        return this;
    }

    public ProvisionResult setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public ProvisionResult setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public ProvisionResult setError(DCErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Same as setError.
     */
    public ProvisionResult setErrorCode(DCErrorCode errorCode) {
        return setError(errorCode);
    }

    public ProvisionResult setRetryable(boolean retryable) {
        this.retryable = retryable;
        return this;
    }
}
