// Replacement for the OpenAccount SDK's sign-out callback.
package com.alibaba.sdk.android.openaccount;

public interface LogoutCallback {

    void onSuccess();
}
