// Replacement for the IoT SDK's login adapter: the account system LoginBusiness signs in through.
package com.aliyun.iot.aep.sdk.login;

public interface ILoginAdapter {

    /** Signs in; on success the adapter hands the session to LoginBusiness.onLogin first. */
    void login(ILoginCallback callback);

    /** Ends the session with the account system. */
    void logout(ILogoutCallback callback);

    /** Renews the given session; on success hands the new one to LoginBusiness.onLogin. */
    void refreshSession(String sessionId, IRefreshSessionCallback callback);

    /** Tells the adapter's registered status listeners. */
    void dispatchLoginStatusChange();
}
