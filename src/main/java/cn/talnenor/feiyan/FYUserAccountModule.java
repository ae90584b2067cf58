/*
 * Bridges the account login service to scripts running in the hosting web view: each
 * jsmethod_*_sync method returns a ModuleResult at once, while results that come later reach the
 * script through an FYUserAccountListener that wraps the calling module context.
 * jsmethod_init_sync must run first: it installs MyOALoginAdapter into LoginBusiness, and login
 * casts LoginBusiness.getLoginAdapter() back to that type to pass in the auth code before
 * starting. Every listener is stored in the listeners map under an id taken from the cbid counter,
 * and that id is returned to the script. The Taobao bind flow keeps its listener in tblistener
 * between launching TBWebAcxtivity and handling its result in onActivityResult. Init reads its
 * application context from FeiYanGlobal, which FeiYanDelegate fills when the application is
 * created.
 */
package cn.talnenor.feiyan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.aliyun.iot.aep.sdk.login.ILoginAdapter;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.ILoginStatusChangeListener;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.IRefreshSessionCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.aep.sdk.login.data.SessionInfo;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;
import com.aliyun.iot.aep.sdk.login.oa.OALoginAdapter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FYUserAccountModule extends UZModule {
    private String TAG = "FY-SDK";
    private FYUserAccountListener tblistener;
    /**
     * Pre-incremented before each use, so the first listener id handed out is "1", the next "2",
     * and so on.
     */
    private int cbid = 0;
    /**
     * Holds each created listener under the id string returned to the script, so the listener
     * stays reachable while the SDK may still call it.
     */
    private Map<String, FYUserAccountListener> listeners = new HashMap<>();

    public FYUserAccountModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Creates a login adapter bound to the given context and initialises it for the "online"
     * environment. It registers the listener for login status changes and then hands the adapter
     * to LoginBusiness under the same environment. The result code is always 0.
     */
    public int init(Context app, SDKConfigure configure, Map<String, String> args, FYUserAccountListener listener) {
        Log.i(TAG, "FYUserAccountDelegate -> init");
        MyOALoginAdapter loginAdapter = new MyOALoginAdapter(app);
        loginAdapter.init("online", "114d");
        // Lets later login status changes reach the script context that called init, through
        // onLoginStatusChange.
        loginAdapter.registerLoginListener(listener);
        LoginBusiness.init(app, loginAdapter, "online");
        return 0;
    }

    /**
     * Stores a listener for the caller, initialises the login stack, and records the outcome with
     * SDKManager. The returned value is init's result code, which is 0.
     */
    public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "init");
        FYUserAccountListener listener = new FYUserAccountListener(moduleContext);
        String listenerId = String.valueOf(++cbid);
        this.listeners.put(listenerId, listener);
        SDKConfigure configure = new SDKConfigure("UserAccount", "0.0.1", FYUserAccountModule.class.getName());
        // Builds the record SDKManager keeps for this module: it is marked as initialised, with
        // "*" as the accepted version.
        SDKManager.Result result = new SDKManager.Result();
        result.sdkName = "UserAccount";
        result.sdkVer = "*";
        result.bInitialized = true;
        result.resultCode = init(FeiYanGlobal.getContext(), configure, EnvConfigure.envArgs, listener);
        // Files the record under this class's name, the same name given to SDKConfigure above.
        SDKManager.InitResultHolder.updateResult(FYUserAccountModule.class.getName(), result);
        return new ModuleResult(result.resultCode);
    }

    /**
     * Reads "authCode" from the script arguments and returns the listener id at once. The outcome
     * arrives later through onLoginSuccess or onLoginFailed on the same script context.
     */
    public ModuleResult jsmethod_login_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "login");
        String authCode = moduleContext.optString("authCode");
        FYUserAccountListener listener = new FYUserAccountListener(moduleContext);
        String listenerId = String.valueOf(++cbid);
        this.listeners.put(listenerId, listener);
        MyOALoginAdapter loginAdapter = (MyOALoginAdapter) LoginBusiness.getLoginAdapter();
        // Must come before LoginBusiness.login, because MyOALoginAdapter.login reads the stored
        // auth code at the moment it is called.
        loginAdapter.setLoginArgs(authCode);
        LoginBusiness.login(listener);
        return new ModuleResult(listenerId);
    }

    public ModuleResult jsmethod_logout_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "logout");
        FYUserAccountListener listener = new FYUserAccountListener(moduleContext);
        String listenerId = String.valueOf(++cbid);
        this.listeners.put(listenerId, listener);
        // The outcome is delivered through onLogoutSuccess or onLogoutFailed on this listener.
        LoginBusiness.logout(listener);
        return new ModuleResult(listenerId);
    }

    public ModuleResult jsmethod_refreshSession_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "refreshSession");
        FYUserAccountListener listener = new FYUserAccountListener(moduleContext);
        String listenerId = String.valueOf(++cbid);
        this.listeners.put(listenerId, listener);
        // The outcome is delivered through onRefreshSuccess or onRefreshFailed, and neither one
        // carries an error code.
        LoginBusiness.refreshSession(true, listener);
        return new ModuleResult(listenerId);
    }

    /**
     * Copies seven fields of the signed-in user into a JSON object. If building the object fails,
     * the result is an empty string rather than an object, so callers may receive either shape.
     */
    public ModuleResult jsmethod_getUserInfo_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getUserInfo");
        UserInfo userInfo = LoginBusiness.getUserInfo();
        // Nobody signed in: an empty object.
        if (userInfo == null) {
            return new ModuleResult(new JSONObject());
        }
        ModuleResult result;
        try {
            JSONObject ret = new JSONObject();
            ret.put("userId", userInfo.userId);
            ret.put("openId", userInfo.openId);
            ret.put("userNick", userInfo.userNick);
            ret.put("userAvatarUrl", userInfo.userAvatarUrl);
            ret.put("mobileLocationCode", userInfo.mobileLocationCode);
            ret.put("userPhone", userInfo.userPhone);
            ret.put("userEmail", userInfo.userEmail);
            result = new ModuleResult(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ModuleResult("");
        }
        return result;
    }

    /**
     * Reports 1 or 0 instead of a boolean.
     */
    public ModuleResult jsmethod_isLogin_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "isLogin");
        boolean isLogin = LoginBusiness.isLogin();
        return new ModuleResult(isLogin ? 1 : 0);
    }

    public ModuleResult jsmethod_getSessionId_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getSessionId");
        String sessionid = LoginBusiness.getSessionId();
        return new ModuleResult(sessionid);
    }

    /**
     * Returns the session id, expiry and creation time as JSON. If building the JSON fails, the
     * raw SessionInfo object is returned in its place.
     */
    public ModuleResult jsmethod_getSessionInfo_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getSessionInfo");
        SessionInfo sessionInfo = LoginBusiness.getSessionInfo();
        // No session: an empty object.
        if (sessionInfo == null) {
            return new ModuleResult(new JSONObject());
        }
        ModuleResult result;
        try {
            JSONObject ret = new JSONObject();
            ret.put("sessionId", sessionInfo.sessionId);
            ret.put("sessionExpire", sessionInfo.sessionExpire);
            ret.put("sessionCreateTime", sessionInfo.sessionCreateTime);
            result = new ModuleResult(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ModuleResult(sessionInfo);
        }
        return result;
    }

    public ModuleResult jsmethod_getEnv_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getEnv");
        String env = LoginBusiness.getEnv();
        return new ModuleResult(env);
    }

    /**
     * Hands back the adapter object itself, which after init is a MyOALoginAdapter.
     */
    public ModuleResult jsmethod_getLoginAdapter_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getLoginAdapter");
        ILoginAdapter adapter = LoginBusiness.getLoginAdapter();
        return new ModuleResult(adapter);
    }

    /*  tb bind*/
    public ModuleResult jsmethod_bindTBAccount_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "bindTBAccount");

        // Both values are only forwarded to TBWebAcxtivity as intent extras.
        String appKey = moduleContext.optString("appKey");
        String redirectUri = moduleContext.optString("redirectUri");
        // Replaced on every call, so the bind response only ever reaches the script context of the
        // most recent call.
        tblistener = new FYUserAccountListener(moduleContext);
        Intent intent = new Intent(moduleContext.getContext(), TBWebAcxtivity.class);
        intent.putExtra("appKey", appKey);
        intent.putExtra("redirectUri", redirectUri);
        // The outcome comes back through onActivityResult with this request code.
        startActivityForResult(intent, TBWebAcxtivity.REQUEST_CODE);
        // Returns 1 once the activity has been launched; the bind result arrives later through
        // tblistener.
        return new ModuleResult(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the bind activity's own success code; for any other result no callback
        // reaches the script.
        if (requestCode == TBWebAcxtivity.REQUEST_CODE && resultCode == TBWebAcxtivity.RESULT_CODE) {
            // The extra is read under the key "AuthCode", which is written with a capital A,
            // unlike the "authCode" request parameter.
            String authCode = data.getStringExtra("AuthCode");
            Log.i(TAG, "onActivityResult -> authCode received");
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("authCode", authCode);
            // Builds an HTTPS call to /account/taobao/bind using iotAuth and API version 1.0.5,
            // with the auth code as its only parameter.
            IoTRequest ioTRequest = new IoTRequestBuilder().setAuthType("iotAuth").setApiVersion("1.0.5").setPath("/account/taobao/bind").setParams(requestMap).setScheme(Scheme.HTTPS).build();
            // The server reply or the transport error reaches the script through tblistener's
            // onResponse or onFailure.
            new IoTAPIClientFactory().getClient().send(ioTRequest, tblistener);
        }
    }

    /*  login adapter */
    class MyOALoginAdapter extends OALoginAdapter {
        private String apiUrl;
        private String jsonBody;
        /**
         * Set by setLoginArgs and read by login, so its value is whatever the last
         * jsmethod_login_sync call stored.
         */
        private String authCode;
        private Context context;

        public MyOALoginAdapter(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Replaces the default login flow with an auth-code login through OpenAccountService.
         * OALoginCallback adapts the service's result back to the given ILoginCallback.
         */
        @Override
        public void login(ILoginCallback callback) {
            OpenAccountService service = OpenAccountSDK.getService(OpenAccountService.class);
            service.authCodeLogin(context, authCode, new OALoginAdapter.OALoginCallback(callback));
        }

        public void setLoginArgs(String authCode) {
            this.authCode = authCode;
        }
    }

    /**
     * One object serves every callback interface used here. Each event sends the script a JSON
     * object whose "listener" field names the event, together with "platform": "android". It
     * always goes through success with false, so the same script callback can fire again for later
     * events.
     */
    class FYUserAccountListener implements ILoginCallback, ILogoutCallback, IRefreshSessionCallback, ILoginStatusChangeListener, IoTCallback {
        private UZModuleContext moduleContext;

        public FYUserAccountListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onLoginSuccess() {
            Log.i(TAG, "onLoginSuccess");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onLoginSuccess");
                args.put("platform", "android");
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoginFailed(int code, String error) {
            // Failures are also sent through success; the script tells them apart by the
            // "listener" value and the errorCode and errorMsg fields.
            Log.i(TAG, "onLoginFailed -> code=" + code + ":error=" + error);
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onLoginFailed");
                args.put("platform", "android");
                args.put("errorCode", code);
                args.put("errorMsg", error);
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLogoutSuccess() {
            Log.i(TAG, "onLogoutSuccess");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onLogoutSuccess");
                args.put("platform", "android");
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLogoutFailed(int code, String error) {
            Log.i(TAG, "onLogoutFailed -> code=" + code + ":error=" + error);
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onLogoutFailed");
                args.put("platform", "android");
                args.put("errorCode", code);
                args.put("errorMsg", error);
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshSuccess() {
            Log.i(TAG, "onRefreshSuccess");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onRefreshSuccess");
                args.put("platform", "android");
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshFailed() {
            Log.i(TAG, "onRefreshFailed");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onRefreshFailed");
                args.put("platform", "android");
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reaches the listener that init registered with the login adapter.
         */
        @Override
        public void onLoginStatusChange() {
            Log.i(TAG, "onLoginStatusChange");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onLoginStatusChange");
                args.put("platform", "android");
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fires when the bind request fails to complete. If the exception has no message,
         * org.json's put drops that key instead of storing null.
         */
        @Override
        public void onFailure(IoTRequest ioTRequest, Exception e) {
            Log.i(TAG, "onFailure execption=" + e.toString());
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onFailure");
                args.put("platform", "android");
                args.put("message", e.getMessage());
                args.put("localizedMsg", e.getLocalizedMessage());
                this.moduleContext.success(args, false);
            } catch (JSONException ee) {
                ee.printStackTrace();
            }
        }

        /**
         * Forwards only the response code, message and localized message; the response data is not
         * passed to the script.
         */
        @Override
        public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
            Log.i(TAG, "onResponse");
            JSONObject args = new JSONObject();
            try {
                args.put("listener", "onResponse");
                args.put("platform", "android");
                args.put("code", ioTResponse.getCode());
                args.put("message", ioTResponse.getMessage());
                args.put("localizedMsg", ioTResponse.getLocalizedMsg());
                this.moduleContext.success(args, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
