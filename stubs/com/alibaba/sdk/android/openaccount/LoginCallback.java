// Replacement for the OpenAccount SDK's sign-in callback.
package com.alibaba.sdk.android.openaccount;

public interface LoginCallback {

    void onSuccess(OpenAccountSession session);

    void onFailure(int code, String message);
}
