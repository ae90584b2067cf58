// Replacement for the IoT SDK's API environment enum.
package com.aliyun.iot.aep.sdk.apiclient.emuns;

public enum Env {
    RELEASE, PRE, TEST
}
