package com.aliyun.alink.business.devicecenter;

/**
 * The callback a strategy is started with.
 */
public interface ConfigCallback extends IConfigCallback {
}
