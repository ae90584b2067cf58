package com.aliyun.alink.business.devicecenter;

/**
 * Receives a strategy's ProvisionResult, on the main thread.
 */
public interface IConfigCallback {
    void onResult(ProvisionResult result);
}
