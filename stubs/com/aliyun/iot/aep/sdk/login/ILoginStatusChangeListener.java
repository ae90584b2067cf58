// Replacement for the IoT SDK's login status listener: told after each login and logout.
package com.aliyun.iot.aep.sdk.login;

public interface ILoginStatusChangeListener {

    void onLoginStatusChange();
}
