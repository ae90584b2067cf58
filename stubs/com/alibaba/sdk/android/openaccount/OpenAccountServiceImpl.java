// Replacement for the OpenAccount SDK's account service: asks the sign-in stand-in on a worker
// thread and answers on the main thread.
package com.alibaba.sdk.android.openaccount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.AccountWorld;

class OpenAccountServiceImpl implements OpenAccountService {

    private static final String TAG = "OpenAccount";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private interface SignIn {
        AccountWorld.Session run() throws AccountWorld.Refused;
    }

    @Override
    public void authCodeLogin(Context context, final String authCode, LoginCallback callback) {
        answer(() -> AccountWorld.signInWithCode(authCode), callback);
    }

    /**
     * login ignores the context and opens no sign-in page: it asks AccountWorld.signInOnPage on
     * the worker thread and returns its session, unlike the SDK, which shows its sign-in page for
     * the user.
     */
    @Override
    public void login(Context context, LoginCallback callback) {
        answer(AccountWorld::signInOnPage, callback);
    }

    @Override
    public void refreshSession(Context context, final String sessionId, LoginCallback callback) {
        answer(() -> AccountWorld.renew(sessionId), callback);
    }

    @Override
    public void logout(Context context, final String sessionId, final LogoutCallback callback) {
        worker.execute(() -> {
            AccountWorld.signOut(sessionId);
            main().post(callback::onSuccess);
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private void answer(final SignIn signIn, final LoginCallback callback) {
        worker.execute(() -> {
            try {
                AccountWorld.Session s = signIn.run();
                final OpenAccountSession session = new OpenAccountSession();
                session.sessionId = s.sessionId;
                session.createTime = s.createTime;
                session.expireTime = s.expireTime;
                session.userId = s.userId;
                session.openId = s.openId;
                session.nick = s.nick;
                session.avatarUrl = s.avatarUrl;
                session.mobileLocationCode = s.mobileLocationCode;
                session.mobile = s.mobile;
                session.email = s.email;
                main().post(() -> callback.onSuccess(session));
            } catch (final AccountWorld.Refused e) {
                Log.w(TAG, "sign-in refused: " + e.code + " " + e.getMessage());
                main().post(() -> callback.onFailure(e.code, e.getMessage()));
            }
        });
    }
}
