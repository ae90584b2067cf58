// Replacement for the IoT SDK's login business: keeps the adapter, env, session and user; after
// each login and logout it tells the adapter's status listeners and sends the local broadcast
// LOGIN_STATUS_CHANGE.
package com.aliyun.iot.aep.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.aliyun.iot.aep.sdk.login.data.SessionInfo;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;

public final class LoginBusiness {

    public static final String LOGIN_STATUS_CHANGE = "com.aliyun.iot.sdk.LoginStatusChange";
    private static final String TAG = "LoginBusiness";

    private static Context context;
    private static ILoginAdapter loginAdapter;
    private static String env;
    private static volatile SessionInfo session;
    private static volatile UserInfo user;

    private LoginBusiness() {
    }

    public static void init(Context ctx, ILoginAdapter adapter, String environment) {
        context = ctx.getApplicationContext();
        loginAdapter = adapter;
        env = environment;
    }

    public static void login(ILoginCallback callback) {
        if (loginAdapter == null) {
            callback.onLoginFailed(-1, "LoginBusiness not initialized");
            return;
        }
        loginAdapter.login(callback);
    }

    public static void logout(ILogoutCallback callback) {
        if (loginAdapter == null) {
            callback.onLogoutFailed(-1, "LoginBusiness not initialized");
            return;
        }
        loginAdapter.logout(callback);
    }

    /** Renews the live session; fails when there is none. */
    public static void refreshSession(boolean force, IRefreshSessionCallback callback) {
        SessionInfo current = session;
        if (loginAdapter == null || current == null) {
            callback.onRefreshFailed();
            return;
        }
        loginAdapter.refreshSession(current.sessionId, callback);
    }

    /** The adapter's part: a sign-in finished. */
    public static void onLogin(SessionInfo sessionInfo, UserInfo userInfo) {
        session = sessionInfo;
        user = userInfo;
        Log.i(TAG, "login " + userInfo.userId);
        statusChanged();
    }

    /** The adapter's part: a sign-out finished. */
    public static void onLogout() {
        session = null;
        user = null;
        Log.i(TAG, "logout");
        statusChanged();
    }

    /** The adapter's part: the session was renewed. */
    public static void onSessionRenewed(SessionInfo sessionInfo) {
        session = sessionInfo;
    }

    private static void statusChanged() {
        if (loginAdapter != null) {
            loginAdapter.dispatchLoginStatusChange();
        }
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOGIN_STATUS_CHANGE));
        }
    }

    public static boolean isLogin() {
        SessionInfo current = session;
        return current != null && current.sessionExpire > System.currentTimeMillis();
    }

    public static UserInfo getUserInfo() {
        return user;
    }

    public static String getSessionId() {
        SessionInfo current = session;
        return current == null ? null : current.sessionId;
    }

    public static SessionInfo getSessionInfo() {
        return session;
    }

    public static String getEnv() {
        return env;
    }

    public static ILoginAdapter getLoginAdapter() {
        return loginAdapter;
    }
}
