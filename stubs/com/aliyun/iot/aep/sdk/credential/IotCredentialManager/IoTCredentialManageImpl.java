// Replacement for the IoT SDK's credential manager: one per app; asks the cloud for an IoT token
// for the signed-in session, keeps it, and tells the token-invalid listeners when the cloud
// refuses it.
package com.aliyun.iot.aep.sdk.credential.IotCredentialManager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import com.aliyun.iot.aep.sdk.credential.listener.IoTTokenInvalidListener;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Cloud;

public class IoTCredentialManageImpl {

    private static final String TAG = "IoTCredentialManage";
    static final String CREATE_PATH = "/account/iotToken/create";

    /** The security guard auth code sent with credential requests. */
    public static String authCode;
    private static String appKey;
    private static IoTCredentialManageImpl instance;

    private final Application application;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<IoTTokenInvalidListener> invalidListeners = new CopyOnWriteArrayList<>();
    private volatile IoTCredentialData credential;
    /** The login session the credential was issued for. */
    private volatile String credentialSessionId;
    private volatile String accountType = "OA";

    private IoTCredentialManageImpl(Application application) {
        this.application = application;
    }

    public static void init(String key) {
        appKey = key;
    }

    /** The manager of this application (one per application). */
    public static synchronized IoTCredentialManageImpl getInstance(Application application) {
        if (instance == null || instance.application != application) {
            instance = new IoTCredentialManageImpl(application);
        }
        return instance;
    }

    public IoTCredentialData getIoTCredential() {
        return credential;
    }

    public String getIoTIdentity() {
        IoTCredentialData data = credential;
        return data == null ? null : data.identity;
    }

    public String getIoTToken() {
        IoTCredentialData data = credential;
        return data == null ? null : data.iotToken;
    }

    public String getIoTRefreshToken() {
        IoTCredentialData data = credential;
        return data == null ? null : data.refreshToken;
    }

    /** True when the held credential was issued for this login session. */
    public boolean isForSession(String sessionId) {
        return credential != null && sessionId != null && sessionId.equals(credentialSessionId);
    }

    public boolean isIoTTokenExpired() {
        IoTCredentialData data = credential;
        return data == null || data.iotTokenExpireTime <= System.currentTimeMillis();
    }

    public boolean isIoTRefreshTokenExpired() {
        IoTCredentialData data = credential;
        return data == null || data.refreshTokenExpireTime <= System.currentTimeMillis();
    }

    public void clearIoTTokenInfo() {
        credential = null;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String type) {
        accountType = type;
    }

    public void setAuthCode(String code) {
        authCode = code;
    }

    public void setIotCredentialListenerList(IoTTokenInvalidListener listener) {
        if (listener != null) {
            invalidListeners.add(listener);
        }
    }

    /** The auth provider's part: the cloud refused the IoT token. */
    public void onIoTTokenInvalid() {
        Log.w(TAG, "IoT token invalid");
        for (IoTTokenInvalidListener listener : invalidListeners) {
            listener.onIoTTokenInvalid();
        }
    }

    /** Asks the cloud for a new IoT credential for the signed-in session; answers on the main thread. */
    public void asyncRefreshIoTCredential(final IoTCredentialListener listener) {
        final String sessionId = LoginBusiness.getSessionId();
        worker.execute(() -> {
            final IoTCredentialManageError error;
            if (sessionId == null) {
                error = new IoTCredentialManageError(IoTCredentialManageError.ERROR_NO_SESSION, "no login session");
            } else {
                Cloud.Request request = new Cloud.Request();
                request.scheme = "https";
                request.path = CREATE_PATH;
                request.apiVersion = "1.0.4";
                request.params.put("sessionId", sessionId);
                request.params.put("accountType", accountType);
                request.params.put("appKey", appKey);
                request.params.put("authCode", authCode);
                Cloud.Answer answer = Cloud.call(request);
                if (answer.code == 200 && answer.data instanceof Map) {
                    Map<?, ?> data = (Map<?, ?>) answer.data;
                    IoTCredentialData fresh = new IoTCredentialData();
                    fresh.identity = (String) data.get("identity");
                    fresh.iotToken = (String) data.get("iotToken");
                    fresh.refreshToken = (String) data.get("refreshToken");
                    fresh.iotTokenCreateTime = ((Number) data.get("iotTokenCreateTime")).longValue();
                    fresh.iotTokenExpireTime = ((Number) data.get("iotTokenExpireTime")).longValue();
                    fresh.refreshTokenCreateTime = ((Number) data.get("refreshTokenCreateTime")).longValue();
                    fresh.refreshTokenExpireTime = ((Number) data.get("refreshTokenExpireTime")).longValue();
                    credential = fresh;
                    credentialSessionId = sessionId;
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(() -> listener.onRefreshIoTCredentialSuccess(fresh));
                    }
                    return;
                }
                error = new IoTCredentialManageError(answer.code, answer.message);
            }
            Log.w(TAG, "refresh failed: " + error);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onRefreshIoTCredentialFailed(error));
            }
        });
    }
}
