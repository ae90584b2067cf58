// Replacement for the OpenAccount SDK's account service: sign-in, session renewal and sign-out.
// Results come back on the main thread.
package com.alibaba.sdk.android.openaccount;

import android.content.Context;

public interface OpenAccountService {

    /** Signs in with an auth code the app got from its own account system. */
    void authCodeLogin(Context context, String authCode, LoginCallback callback);

    /** The default flow: the sign-in page, where the user signs in to their account. */
    void login(Context context, LoginCallback callback);

    /** Renews a live session; the callback gets the new session. */
    void refreshSession(Context context, String sessionId, LoginCallback callback);

    void logout(Context context, String sessionId, LogoutCallback callback);
}
