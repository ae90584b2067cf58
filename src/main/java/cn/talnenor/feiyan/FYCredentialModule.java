/*
 * Exposes a credential manager and an API-client auth provider registry to script code as
 * synchronous module methods. Each jsmethod_*_sync method gets the manager singleton from the
 * global context cast to Application, runs one operation and returns a ModuleResult: void
 * operations return 1, booleans become 1 or 0, and strings or JSON are passed back as they are.
 * init_sync hands the app key from EnvConfigure.envArgs to the manager and records the outcome
 * with SDKManager. The two callback methods wrap the caller's context in a listener and store it
 * under a numeric id, which is returned at once. The listener later pushes JSON events back
 * through that same context.
 */
package cn.talnenor.feiyan;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTAuthProvider;
import com.aliyun.iot.aep.sdk.credential.IoTCredentialProviderImpl;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialListener;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageError;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import com.aliyun.iot.aep.sdk.credential.listener.IoTTokenInvalidListener;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FYCredentialModule extends UZModule {

    /**
     * Tag used by every log line in this class, including those in the inner listener.
     */
    private String TAG = "FY-SDK";
    /**
     * Shared id counter for both callback methods. It is pre-incremented, so the first id handed
     * out is "1", the next "2", and so on, whichever of the two methods is called.
     */
    private int cbid = 0;
    /**
     * Keeps each listener reachable under the id string that was returned to the script.
     */
    private Map<String, FYCredentialListener> listeners = new HashMap<>();

    public FYCredentialModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Uses only args. app and sdkConfigure are unused here. The result is always 0, which becomes
     * the result code of init_sync.
     */
    private int init(Context app, SDKConfigure sdkConfigure, Map<String, String> args) {

        // If envArgs has no KEY_APPKEY entry, HashMap semantics make this null, and null is what
        // gets passed to the manager.
        String appkey = args.get("KEY_APPKEY");
        IoTCredentialManageImpl.init(appkey);

        return 0;

    }

    /**
     * Fills an SDKManager.Result by hand and stores it under this class's name. The script
     * receives that result code, which is 0 in the shown code.
     */
    public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {
        Log.i(TAG,"init");
        // 定义 SDK 配置
        SDKConfigure sdkConfigure = new SDKConfigure(
                "Credential",
                "0.0.1",
                FYCredentialModule.class.getName());

        // 记录初始化结果
        SDKManager.Result result = new SDKManager.Result();
        result.sdkName = "Credential";
        // The recorded version is "*", while the SDKConfigure above carries "0.0.1".
        result.sdkVer = "*";
        result.bInitialized = true;
        result.resultCode = init(FeiYanGlobal.getContext(), sdkConfigure, EnvConfigure.envArgs);

        SDKManager.InitResultHolder.updateResult(FYCredentialModule.class.getName(), result);
        return new ModuleResult(result.resultCode);

    }

    public ModuleResult jsmethod_getIoTCredential_sync(UZModuleContext moduleContext){
        Log.i(TAG,"getIoTCredential");

        // The cast fails with a ClassCastException unless the global context is an Application
        // instance. The same cast is repeated in every manager call below.
        IoTCredentialData ioTCredentialData = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).getIoTCredential();

        JSONObject data = new JSONObject();
        // If a put throws, the exception is printed and the partly filled object is still
        // returned.
        try {
            // Uses the same keys as onRefreshIoTCredentialSuccess, so both paths hand the script
            // the same shape. Change the two together.
            data.put("identity",ioTCredentialData.identity);
            data.put("iotToken",ioTCredentialData.iotToken);
            data.put("iotTokenCreateTime",ioTCredentialData.iotTokenCreateTime);
            data.put("refreshTokenCreateTime",ioTCredentialData.refreshTokenCreateTime);
            data.put("iotTokenExpireTime",ioTCredentialData.iotTokenExpireTime);
            data.put("refreshTokenExpireTime",ioTCredentialData.refreshTokenExpireTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ModuleResult(data);
    }

    public ModuleResult jsmethod_clearIoTTokenInfo_sync(UZModuleContext moduleContext){
        Log.i(TAG,"clearIoTTokenInfo");

        IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).clearIoTTokenInfo();

        // Fixed acknowledgement. The clear operation itself reports nothing back.
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_getAccountType_sync(UZModuleContext moduleContext){
        Log.i(TAG,"getAccountType");

        String accountType = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).getAccountType();
        return new ModuleResult(accountType);
    }

    public ModuleResult jsmethod_getIoTIdentity_sync(UZModuleContext moduleContext){
        Log.i(TAG,"getIoTIdentity");

        String ioTIdentity = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).getIoTIdentity();
        return new ModuleResult(ioTIdentity);
    }

    public ModuleResult jsmethod_getIoTRefreshToken_sync(UZModuleContext moduleContext){
        Log.i(TAG,"getIoTRefreshToken");

        String ioTRefreshToken = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).getIoTRefreshToken();
        return new ModuleResult(ioTRefreshToken);
    }

    public ModuleResult jsmethod_getIoTToken_sync(UZModuleContext moduleContext){
        Log.i(TAG,"getIoTToken");

        String ioTToken = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).getIoTToken();
        return new ModuleResult(ioTToken);
    }

    public ModuleResult jsmethod_isIoTRefreshTokenExpired_sync(UZModuleContext moduleContext){
        Log.i(TAG,"isIoTRefreshTokenExpired");

        boolean isIoTRefreshTokenExpired = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).isIoTRefreshTokenExpired();
        // Booleans go to the script as 1 for true and 0 for false.
        return new ModuleResult(isIoTRefreshTokenExpired?1:0);
    }

    public ModuleResult jsmethod_isIoTTokenExpired_sync(UZModuleContext moduleContext){
        Log.i(TAG,"isIoTTokenExpired");

        boolean isIoTTokenExpired = IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).isIoTTokenExpired();
        return new ModuleResult(isIoTTokenExpired?1:0);
    }

    public ModuleResult jsmethod_setAccountType_sync(UZModuleContext moduleContext){
        Log.i(TAG,"setAccountType");

        String accountType = moduleContext.optString("accountType");
        // The account type is logged in full. Compare setAuthCode, which keeps its value out of
        // the log.
        Log.i(TAG,"accountType=" + accountType);

        IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).setAccountType(accountType);
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_setAuthCode_sync(UZModuleContext moduleContext){
        Log.i(TAG,"setAuthCode");

        String authCode = moduleContext.optString("authCode");
        // Logs only that an auth code arrived, never the code itself.
        Log.i(TAG,"authCode received");

        IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).setAuthCode(authCode);
        return new ModuleResult(1);
    }

    /**
     * Returns before the refresh finishes. The script gets the id now, and the outcome comes later
     * through the success or failed callback on the same context.
     */
    public ModuleResult jsmethod_asyncRefreshIoTCredential_sync(UZModuleContext moduleContext){
        Log.i(TAG,"asyncRefreshIoTCredential");

        // The listener keeps this call's context, so later events reach the script call that
        // started them.
        FYCredentialListener listener = new FYCredentialListener(moduleContext);
        // Example: a first refresh returns "1", and a following setIotCredentialListenerList call
        // returns "2".
        String cbname = String.valueOf(++cbid);
        listeners.put(cbname,listener);

        IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).asyncRefreshIoTCredential(listener);
        return new ModuleResult(cbname);
    }

    public ModuleResult jsmethod_registerIoTAuthProvider_sync(UZModuleContext moduleContext){
        Log.i(TAG,"registerIoTAuthProvider");

        String authType = moduleContext.optString("authType");
        Log.i(TAG,"authType=" + authType);

        // A new provider wrapping the manager singleton is built on each call and registered under
        // the given authType.
        IoTAuthProvider ioTTokenProvider = new IoTCredentialProviderImpl(IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()));
        IoTAPIClientImpl.getInstance().registerIoTAuthProvider(authType, ioTTokenProvider);
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_hasIoTAUthProvider_sync(UZModuleContext moduleContext){
        Log.i(TAG,"hasIoTAUthProvider");

        String authType = moduleContext.optString("authType");
        Log.i(TAG,"authType=" + authType);

        // The method name keeps the library's own spelling, including the capital U.
        boolean ok = IoTAPIClientImpl.getInstance().hasIoTAUthProvider(authType);
        // Maps true to 1 and false to 0, as the expiry checks do.
        return new ModuleResult(ok?1:0);
    }

    public ModuleResult jsmethod_unRegisterIoTAuthProvider_sync(UZModuleContext moduleContext){
        Log.i(TAG,"unRegisterIoTAuthProvider");
        String authType = moduleContext.optString("authType");
        Log.i(TAG,"authType=" + authType);
        // Removes whatever provider is registered under authType. The script always gets 1.
        IoTAPIClientImpl.getInstance().unregisterIoTAuthProvider(authType);
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_setIotCredentialListenerList_sync(UZModuleContext moduleContext){
        Log.i(TAG,"setIotCredentialListenerList");

        // The same listener type is used here. Because it also implements IoTTokenInvalidListener,
        // onIoTTokenInvalid events can reach this context too.
        FYCredentialListener listener = new FYCredentialListener(moduleContext);
        String cbname = String.valueOf(++cbid);
        listeners.put(cbname,listener);

        IoTCredentialManageImpl.getInstance((Application) FeiYanGlobal.getContext()).setIotCredentialListenerList(listener);
        return new ModuleResult(cbname);
    }

    /**
     * A non-static inner class, so it uses the outer TAG. Every event it sends carries a
     * "listener" field naming the callback and a "platform" field set to "android".
     */
    class FYCredentialListener implements IoTCredentialListener, IoTTokenInvalidListener{

        private UZModuleContext moduleContext;

        public FYCredentialListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onRefreshIoTCredentialSuccess(IoTCredentialData ioTCredentialData) {
            // The log line includes the credential object's string form.
            Log.i(TAG,"onRefreshIoTCredentialSuccess -> ioTCredentialData=" + ioTCredentialData);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onRefreshIoTCredentialSuccess");
                ret.put("platform","android");
                JSONObject data = new JSONObject();
                data.put("identity",ioTCredentialData.identity);
                data.put("iotToken",ioTCredentialData.iotToken);
                data.put("iotTokenCreateTime",ioTCredentialData.iotTokenCreateTime);
                data.put("refreshTokenCreateTime",ioTCredentialData.refreshTokenCreateTime);
                data.put("iotTokenExpireTime",ioTCredentialData.iotTokenExpireTime);
                data.put("refreshTokenExpireTime",ioTCredentialData.refreshTokenExpireTime);
                // Credential fields are nested under ioTCredentialData rather than placed at the
                // top level.
                ret.put("ioTCredentialData",data);
                // Failures and token invalidation are also sent through success. The script tells
                // them apart only by the "listener" value.
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshIoTCredentialFailed(IoTCredentialManageError ioTCredentialManageError) {
            Log.i(TAG,"onRefreshIoTCredentialFailed -> ioTCredentialManageError=" + ioTCredentialManageError);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onRefreshIoTCredentialFailed");
                ret.put("platform","android");
                // The SDK's errorCode and detail fields are renamed to errorCode and errorMsg for
                // the script.
                ret.put("errorCode",ioTCredentialManageError.errorCode);
                ret.put("errorMsg",ioTCredentialManageError.detail);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIoTTokenInvalid() {
            Log.i(TAG,"onIoTTokenInvalid");
            // Carries no data beyond the listener name and the platform.
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onIoTTokenInvalid");
                ret.put("platform","android");
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
