// Replacement for the IoT SDK's auth provider hook: signs the requests of one auth type.
package com.aliyun.iot.aep.sdk.apiclient.hook;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;

/**
 * Registered with IoTAPIClientImpl.registerIoTAuthProvider(authType, provider); the client asks it
 * for every request whose auth type (IoTRequest.getAuthType()) is that authType. A request with an
 * auth type that has no provider fails with an IllegalStateException saying so.
 */
public interface IoTAuthProvider {

    /**
     * Called on a client worker thread before the request goes to the cloud. Put the credential on
     * the payload with payload.setIoTToken(token) (refresh it first, synchronously or not, when
     * there is none or it has expired), then call payloadCallback.onIoTRequestPayloadReady() once
     * to let the request go on; or call payloadCallback.onIoTRequestPayloadFailed(e) to end it, the
     * request's callback then gets onFailure(request, e). wrapper.getRequest() is the request.
     */
    void onInterceptSend(IoTRequestWrapper wrapper, IoTRequestPayload payload, IoTRequestPayloadCallback payloadCallback);

    /**
     * Called with the cloud's answer to a request this provider signed, before trackers and the
     * request's callback see it. Code 401 means the cloud refused the token (e.g. drop it and tell
     * the token-invalid listener). The answer goes on to the callback unchanged.
     */
    void onInterceptResponse(IoTRequestWrapper wrapper, IoTResponse response);
}
