// Replacement for the IoT SDK's OpenAccount login adapter: signs in through the OpenAccount
// service and hands the session and user to LoginBusiness.
package com.aliyun.iot.aep.sdk.login.oa;

import android.content.Context;

import com.alibaba.sdk.android.openaccount.LoginCallback;
import com.alibaba.sdk.android.openaccount.LogoutCallback;
import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.OpenAccountSession;
import com.aliyun.iot.aep.sdk.login.ILoginAdapter;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.ILoginStatusChangeListener;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.IRefreshSessionCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.aep.sdk.login.data.SessionInfo;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OALoginAdapter implements ILoginAdapter {

    private final Context context;
    private final List<ILoginStatusChangeListener> loginListeners = new CopyOnWriteArrayList<>();
    private String env;
    private String authCode;

    public OALoginAdapter(Context context) {
        this.context = context;
    }

    /** env: the service environment; authCode: the security guard auth code of the app. */
    public void init(String env, String authCode) {
        this.env = env;
        this.authCode = authCode;
    }

    public void registerLoginListener(ILoginStatusChangeListener listener) {
        if (listener != null) {
            loginListeners.add(listener);
        }
    }

    @Override
    public void dispatchLoginStatusChange() {
        for (ILoginStatusChangeListener listener : loginListeners) {
            listener.onLoginStatusChange();
        }
    }

    /** The default flow: the user signs in on the OpenAccount sign-in page. */
    @Override
    public void login(ILoginCallback callback) {
        OpenAccountSDK.getService(OpenAccountService.class).login(context, new OALoginCallback(callback));
    }

    @Override
    public void logout(final ILogoutCallback callback) {
        OpenAccountSDK.getService(OpenAccountService.class).logout(context, LoginBusiness.getSessionId(),
                new LogoutCallback() {
                    @Override
                    public void onSuccess() {
                        LoginBusiness.onLogout();
                        callback.onLogoutSuccess();
                    }
                });
    }

    @Override
    public void refreshSession(String sessionId, final IRefreshSessionCallback callback) {
        OpenAccountSDK.getService(OpenAccountService.class).refreshSession(context, sessionId, new LoginCallback() {
            @Override
            public void onSuccess(OpenAccountSession session) {
                LoginBusiness.onSessionRenewed(sessionInfo(session));
                callback.onRefreshSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onRefreshFailed();
            }
        });
    }

    static SessionInfo sessionInfo(OpenAccountSession session) {
        SessionInfo info = new SessionInfo();
        info.sessionId = session.sessionId;
        info.sessionCreateTime = session.createTime;
        info.sessionExpire = session.expireTime;
        return info;
    }

    static UserInfo userInfo(OpenAccountSession session) {
        UserInfo user = new UserInfo();
        user.userId = session.userId;
        user.openId = session.openId;
        user.userNick = session.nick;
        user.userAvatarUrl = session.avatarUrl;
        user.mobileLocationCode = session.mobileLocationCode;
        user.userPhone = session.mobile;
        user.userEmail = session.email;
        return user;
    }

    /** Passes an OpenAccount sign-in on to LoginBusiness, then to the caller's callback. */
    public static class OALoginCallback implements LoginCallback {

        private final ILoginCallback callback;

        public OALoginCallback(ILoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(OpenAccountSession session) {
            LoginBusiness.onLogin(sessionInfo(session), userInfo(session));
            callback.onLoginSuccess();
        }

        @Override
        public void onFailure(int code, String message) {
            callback.onLoginFailed(code, message);
        }
    }
}
