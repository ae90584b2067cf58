// Replacement for the IoT SDK's listener told when the cloud refuses the IoT token.
package com.aliyun.iot.aep.sdk.credential.listener;

public interface IoTTokenInvalidListener {

    void onIoTTokenInvalid();
}
