// Replacement for the IoT SDK's session data. Times are epoch milliseconds; sessionExpire is when
// the session ends.
package com.aliyun.iot.aep.sdk.login.data;

public class SessionInfo {
    public String sessionId;
    public long sessionExpire;
    public long sessionCreateTime;

    @Override
    public String toString() {
        return "SessionInfo{sessionId=" + sessionId + ", sessionExpire=" + sessionExpire
                + ", sessionCreateTime=" + sessionCreateTime + "}";
    }
}
