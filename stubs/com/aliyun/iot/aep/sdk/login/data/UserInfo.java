// Replacement for the IoT SDK's signed-in user data.
package com.aliyun.iot.aep.sdk.login.data;

public class UserInfo {
    public String userId;
    public String openId;
    public String userNick;
    public String userAvatarUrl;
    public String mobileLocationCode;
    public String userPhone;
    public String userEmail;

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", openId=" + openId + ", userNick=" + userNick
                + ", userAvatarUrl=" + userAvatarUrl + ", mobileLocationCode=" + mobileLocationCode
                + ", userPhone=" + userPhone + ", userEmail=" + userEmail + "}";
    }
}
