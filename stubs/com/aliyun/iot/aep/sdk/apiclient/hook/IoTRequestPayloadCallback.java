// Replacement for the IoT SDK's payload hand-back: a mock or auth provider calls it to let the
// request go on (or, for the auth provider, to end it with an error).
package com.aliyun.iot.aep.sdk.apiclient.hook;

public interface IoTRequestPayloadCallback {

    /** The payload is ready: the request goes on. Only the first call counts. */
    void onIoTRequestPayloadReady();

    /** The payload cannot be made ready: the request ends with onFailure(request, e). */
    void onIoTRequestPayloadFailed(Exception e);
}
