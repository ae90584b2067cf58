// Replacement for the OpenAccount SDK's session: the session and the signed-in user, as the
// sign-in service answered. Times are epoch milliseconds.
package com.alibaba.sdk.android.openaccount;

public class OpenAccountSession {
    public String sessionId;
    public long createTime;
    public long expireTime;
    public String userId;
    public String openId;
    public String nick;
    public String avatarUrl;
    public String mobileLocationCode;
    public String mobile;
    public String email;
}
