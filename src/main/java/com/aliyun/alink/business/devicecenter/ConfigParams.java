package com.aliyun.alink.business.devicecenter;

/**
 * Parameters a strategy is started with.
 */
public class ConfigParams {
}
