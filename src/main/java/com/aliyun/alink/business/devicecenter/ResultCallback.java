/*
 * Reports success or failure together with a typed value in one call.
 */
package com.aliyun.alink.business.devicecenter;

public interface ResultCallback<T> {
    void onResult(boolean success, T data);
}
