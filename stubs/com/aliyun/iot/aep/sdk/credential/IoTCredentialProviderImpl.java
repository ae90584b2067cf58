// Replacement for the IoT SDK's credential auth provider: signs iotAuth requests with the IoT
// token of the credential manager, refreshing it first when there is none, it has expired or it
// was issued for an earlier login session, and tells the token-invalid listeners when the cloud
// refuses the token.
package com.aliyun.iot.aep.sdk.credential;

import android.util.Log;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTAuthProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialListener;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageError;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

public class IoTCredentialProviderImpl implements IoTAuthProvider {

    private static final String TAG = "IoTCredentialProvider";
    private final IoTCredentialManageImpl manager;

    public IoTCredentialProviderImpl(IoTCredentialManageImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onInterceptSend(IoTRequestWrapper wrapper, final IoTRequestPayload payload,
                                final IoTRequestPayloadCallback payloadCallback) {
        // A token of an earlier login session is refreshed for the current one.
        String sessionId = LoginBusiness.getSessionId();
        boolean earlierSession = sessionId != null && !manager.isForSession(sessionId);
        if (!manager.isIoTTokenExpired() && !earlierSession) {
            payload.setIoTToken(manager.getIoTToken());
            payloadCallback.onIoTRequestPayloadReady();
            return;
        }
        Log.i(TAG, "no live IoT token for this session, refreshing first");
        manager.asyncRefreshIoTCredential(new IoTCredentialListener() {
            @Override
            public void onRefreshIoTCredentialSuccess(IoTCredentialData ioTCredentialData) {
                payload.setIoTToken(ioTCredentialData.iotToken);
                payloadCallback.onIoTRequestPayloadReady();
            }

            @Override
            public void onRefreshIoTCredentialFailed(IoTCredentialManageError error) {
                payloadCallback.onIoTRequestPayloadFailed(
                        new IllegalStateException("IoT credential refresh failed: " + error.detail));
            }
        });
    }

    @Override
    public void onInterceptResponse(IoTRequestWrapper wrapper, IoTResponse response) {
        if (response.getCode() == 401) {
            // The cloud refused the token: drop it, so the next request refreshes first.
            manager.clearIoTTokenInfo();
            manager.onIoTTokenInvalid();
        }
    }
}
