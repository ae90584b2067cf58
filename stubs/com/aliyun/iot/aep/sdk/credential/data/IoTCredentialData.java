// Replacement for the IoT SDK's IoT credential: identity, IoT token and refresh token with their
// create and expire times (epoch milliseconds).
package com.aliyun.iot.aep.sdk.credential.data;

public class IoTCredentialData {
    public String identity;
    public String iotToken;
    public String refreshToken;
    public long iotTokenCreateTime;
    public long iotTokenExpireTime;
    public long refreshTokenCreateTime;
    public long refreshTokenExpireTime;

    @Override
    public String toString() {
        return "IoTCredentialData{identity=" + identity + ", iotToken=" + iotToken + ", refreshToken=" + refreshToken
                + ", iotTokenCreateTime=" + iotTokenCreateTime + ", iotTokenExpireTime=" + iotTokenExpireTime
                + ", refreshTokenCreateTime=" + refreshTokenCreateTime
                + ", refreshTokenExpireTime=" + refreshTokenExpireTime + "}";
    }
}
