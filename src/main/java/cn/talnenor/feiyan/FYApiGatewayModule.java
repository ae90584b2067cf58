/*
 * Bridges script calls from a hybrid web view to the IoT API gateway client. The init method
 * resolves environment, host and language into the shared EnvConfigure.envArgs map and configures
 * the client singleton. Later script methods send requests, change the language, and register
 * trackers or mock providers. Each send or registration creates an FYApiChannelListener bound to
 * the caller's script context, stores it under an id drawn from one counter, and returns that id.
 * The listener turns each client event into a JSON object tagged with the event name and passes it
 * back through that context.
 */
package cn.talnenor.feiyan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wireless.security.jaq.SecurityInit;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.adapter.APIGatewayHttpAdapterImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Env;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTMockProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FYApiGatewayModule extends UZModule {

    public FYApiGatewayModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Host used when KEY_HOST is empty and the environment resolves to PRE or RELEASE.
     */
    private static final String HOST_ONLINE = "api.link.aliyun.com";

    /**
     * Host used when KEY_HOST is empty and the environment resolves to TEST.
     */
    private static final String HOST_TEST = "api-performance.aliplus.com";

    private String TAG = "FY-SDK";

    /**
     * One counter shared by send, registerTracker and registerMockProvider. It is pre-incremented,
     * so the first id handed out is "1", and the three methods never hand out the same id within
     * one module instance unless the int wraps.
     */
    private int cbid = 0;

    /**
     * Listeners keyed by the id returned to the script. Only unregisterTracker and
     * unregisterIoTMockProvider remove entries, and both look the id up here first.
     */
    private Map<String, FYApiChannelListener> listeners = new HashMap<>();

    /**
     * Resolves the configuration map into client settings, initializes the client singleton, then
     * writes the resolved values back into the same map, so the map passed in must be mutable. The
     * return value is always 0; an exception thrown by the client's init is not caught here.
     */
    public int init(Context app, SDKConfigure sdkConfigure, Map<String, String> initConfigureMap) {

        int resultCode = 0;

        // Matching is case-insensitive, so "pre" selects PRE and "Test" selects TEST. Any other
        // value, including null or "RELEASE", gives RELEASE and replaces envKey with "RELEASE".
        // PRE and TEST keep the caller's spelling, so "test" is written back as "test".
        Env env = Env.RELEASE;
        String envKey = initConfigureMap.get("KEY_ENV");

        if ("PRE".equalsIgnoreCase(envKey)) {
            env = Env.PRE;
        }
        else if ("TEST".equalsIgnoreCase(envKey)) {
            env = Env.TEST;
        }
        else {
            envKey = "RELEASE";
        }

        String host = initConfigureMap.get("KEY_HOST");
        // An explicit KEY_HOST takes priority over the env. Without one, only the TEST env picks
        // HOST_TEST; PRE and RELEASE use HOST_ONLINE.
        if (TextUtils.isEmpty(host)) {
            if (env == Env.TEST) {
                host = HOST_TEST;
            }
            else {
                host = HOST_ONLINE;
            }
        }

        // A null or empty language falls back to "zh-CN" before it reaches the client.
        String language = initConfigureMap.get("KEY_LANGUAGE");
        if (TextUtils.isEmpty(language)) {
            language = "zh-CN";
        }

        IoTAPIClientImpl.InitializeConfig config = new IoTAPIClientImpl.InitializeConfig();
        config.host = host;
        config.apiEnv = env;
        config.authCode = "114d";

        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        ioTAPIClient.init(app, config);
        ioTAPIClient.setLanguage(language);

        /** 添加到EnvConfigure.envArgs **/
        String appKey = APIGatewayHttpAdapterImpl.getAppKey(app, "114d");
        // After these writes the map holds the resolved values. For example, with no KEY_HOST and
        // KEY_ENV "test", it ends with KEY_HOST "api-performance.aliplus.com" and KEY_ENV "test",
        // plus the app key read for the same auth code given to the client config.
        initConfigureMap.put("KEY_APPKEY", appKey);
        initConfigureMap.put("KEY_HOST", host);
        initConfigureMap.put("KEY_ENV", envKey);

        Log.i(TAG, "init => " + resultCode);

        return resultCode;
    }

    /**
     * 初始化，默认host为api.link.aliyun.com
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {
        // Runs init with the script's settings and records the outcome with SDKManager, so the
        // returned code is always 0.
        Log.i(TAG, "init");

        // A missing host reads as empty, so init picks the env's host.
        String host = moduleContext.optString("host");
        String env = moduleContext.optString("env", "RELEASE");
        String language = moduleContext.optString("language", "zh-CN");

        Log.i(TAG, "host=" + host + ":env=" + env + ":language=" + language);

        // The values go into the shared EnvConfigure.envArgs map because init reads them from
        // there. init then overwrites KEY_HOST and KEY_ENV with the resolved ones, so later
        // readers of the map see, for example, "api.link.aliyun.com" rather than an empty host.
        EnvConfigure.envArgs.put("KEY_HOST", host);
        EnvConfigure.envArgs.put("KEY_ENV", env);
        EnvConfigure.envArgs.put("KEY_LANGUAGE", language);

        SDKConfigure sdkConfigure = new SDKConfigure(
                "APIGateway",
                "0.0.1",
                FYApiGatewayModule.class.getName()
        );

        // The result is marked initialized and stored under this class's name. Its resultCode is
        // filled in by init on the next line before updateResult runs.
        SDKManager.Result result = new SDKManager.Result();
        result.sdkName = "APIGateway";
        result.sdkVer = "*";
        result.bInitialized = true;

        result.resultCode = this.init(FeiYanGlobal.getContext(), sdkConfigure, EnvConfigure.envArgs);
        SDKManager.InitResultHolder.updateResult(FYApiGatewayModule.class.getName(), result);

        return new ModuleResult(result.resultCode);
    }

    /**
     * 发送IoTAPIClient
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_send_sync(UZModuleContext moduleContext) {
        // Builds one request from the script's fields and sends it asynchronously. The return
        // value is only the listener id; the response arrives later through the listener's
        // callbacks.
        Log.i(TAG, "sendIoTAPIClient");

        String scheme = moduleContext.optString("scheme", "HTTPS");
        String host = moduleContext.optString("host");
        String path = moduleContext.optString("path");
        String authType = moduleContext.optString("authType");
        String apiVersion = moduleContext.optString("apiVersion");
        JSONObject params = moduleContext.optJSONObject("params");

        Log.i(TAG, "scheme=" + scheme + ":host=" + host + ":path=" + path + ":apiVersion=" + apiVersion + ":params=" + params);

        // Flattens params by one level. An array becomes a List<String> of each element's string
        // form, so [1, 2] is sent as ["1", "2"]. Every other value, nested objects included, is
        // passed on as the parsed JSON value. With no params object, an empty map is sent.
        Map<String, Object> paramsMap = new HashMap<>();
        if (params != null) {
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = params.opt(key);
                if (value instanceof JSONArray) {
                    List<String> list = new ArrayList<>();
                    JSONArray array = (JSONArray)value;
                    for (int i = 0; i < array.length(); i++){
                        list.add(array.optString(i));
                    }
                    paramsMap.put(key, list);
                }
                else {
                    paramsMap.put(key, params.opt(key));
                }
            }
        }

        IoTRequestBuilder builder = new IoTRequestBuilder();
        // HTTPS is set first and replaced only when the script passes "HTTP" in any case. Any
        // other scheme string still sends over HTTPS.
        builder = builder.setScheme(Scheme.HTTPS);
        if (scheme.equalsIgnoreCase("HTTP")) {
            builder = builder.setScheme(Scheme.HTTP);
        }
        // Null or empty fields are left unset, so the builder keeps its own values for host, auth
        // type, path and API version.
        if(host != null && !"".equals(host)) {
            builder = builder.setHost(host);
        }
        if(authType != null && !"".equals(authType)) {
            builder = builder.setAuthType(authType);
        }
        if(path != null && !"".equals(path)) {
            builder = builder.setPath(path);
        }
        if(apiVersion != null && !"".equals(apiVersion)) {
            builder = builder.setApiVersion(apiVersion);
        }

        IoTRequest ioTRequest = builder.setParams(paramsMap).build();

        IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();

        // Each send gets its own listener and id. Results reach the script through the listener's
        // stored context, not through the id; the id only names the entry in listeners.
        FYApiChannelListener listener = new FYApiChannelListener(moduleContext);
        String id = String.valueOf(++cbid);
        listeners.put(id, listener);
        ioTAPIClient.send(ioTRequest, listener);

        return new ModuleResult(id);
    }

    /**
     * 设置语言
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_setLanguage_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "setLanguage");

        // The value goes to the client as given. Unlike init, an empty language is not replaced
        // with "zh-CN". The method returns 1 in every case.
        String language = moduleContext.optString("language"); //语言

        Log.i(TAG, "language=" + language);

        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        ioTAPIClient.setLanguage(language);

        return new ModuleResult(1);
    }

    /**
     * 获取默认host
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_getDefaultHost_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getDefaultHost");

        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        // Reports whatever host the client singleton currently holds, which may differ from any
        // host passed to send.
        String defaultHost = ioTAPIClient.getDefaultHost();

        return new ModuleResult(defaultHost);
    }

    /**
     * 注册全局tracker埋点
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_registerTracker_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "registerTracker");

        // The listener acts as a global tracker, so every tracked event is pushed to this script
        // context until it is unregistered. The returned id is what unregisterTracker expects.
        FYApiChannelListener listener = new FYApiChannelListener(moduleContext);
        String id = String.valueOf(++cbid);
        listeners.put(id, listener);
        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        ioTAPIClient.registerTracker(listener);

        return new ModuleResult(id);
    }

    /**
     * 注销全局tracker埋点
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_unregisterTracker_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "unregisterTracker");

        String id = moduleContext.optString("listenerId"); //register返回的listenerId

        Log.i(TAG, "listenerId=" + id);

        // Returns 1 only when the id is in listeners; the entry is then removed, so a second call
        // with the same id returns 0. An unknown id returns 0 without touching the client.
        FYApiChannelListener listener = listeners.get(id);
        if (listener != null) {
            IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
            ioTAPIClient.unregisterTracker(listener);
            listeners.remove(id);
            return new ModuleResult(1);
        }

        return new ModuleResult(0);
    }

    /**
     * 清除全局tracker
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_clearTracker_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "clearTracker");

        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        // Only the client's trackers are cleared. Entries in listeners stay, so a later
        // unregisterTracker with an old id still finds its listener and returns 1.
        ioTAPIClient.clearTracker();

        return new ModuleResult(1);
    }

    /**
     * 注册全局mock
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_registerMockProvider_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "registerMockProvider");

        // The same id serves as the key in listeners and as the provider's name in the client,
        // which is how hasIoTMockProvider and unregisterIoTMockProvider address it.
        FYApiChannelListener listener = new FYApiChannelListener(moduleContext);
        String id = String.valueOf(++cbid);
        listeners.put(id, listener);
        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        ioTAPIClient.registerMockProvider(id, listener);

        return new ModuleResult(id);
    }

    /**
     * 查看当前是否有全局的IoTMockProvider
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_hasIoTMockProvider_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "hasIoTMockProvider");

        String id = moduleContext.optString("listenerId"); //通过registerMockProvider注册的listenerId

        Log.i(TAG, "listenerId=" + id);

        IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
        // Asks the client directly and does not consult listeners, so the answer reflects the
        // client's own registry.
        boolean result = ioTAPIClient.hasIoTMockProvider(id);

        return new ModuleResult(result);
    }

    /**
     * 删除指定的全局MockProvider
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_unregisterIoTMockProvider_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "unregisterIoTMockProvider");

        String id = moduleContext.optString("listenerId"); //通过registerMockProvider注册的listenerId

        Log.i(TAG, "listenerId=" + id);

        // The local map is checked first. An id the client knows but this module did not register
        // returns 0 and stays registered in the client.
        FYApiChannelListener listener = listeners.get(id);
        if (listener != null) {
            IoTAPIClientImpl ioTAPIClient = IoTAPIClientImpl.getInstance();
            ioTAPIClient.unregisterIoTMockProvider(id);
            listeners.remove(id);
            return new ModuleResult(1);
        }

        return new ModuleResult(0);
    }

    /**
     * 设置自定义数据
     * @param moduleContext
     * @return
     */
    public ModuleResult jsmethod_setGlobalUserData_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "setGlobalUserData");

        String key = moduleContext.optString("key");//自定义key值，由用户定义
        String value = moduleContext.optString("value");//自定义value值，由用户定义

        Log.i(TAG, "key=" + key + ":value=" + value);

        boolean result = false;
        // Any exception from SecurityInit is printed and reported to the script as false.
        try {
            result = SecurityInit.setGlobalUserData(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ModuleResult(result);
    }

    /**
     * One class fills three roles: request callback, tracker and mock provider. Every event
     * becomes a JSON object whose "listener" field names the event and whose "platform" is
     * "android". It is sent to the script context captured at construction.
     */
    class FYApiChannelListener extends IoTMockProvider  implements IoTCallback, Tracker {

        private UZModuleContext moduleContext;

        public FYApiChannelListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        /**
         * Failures carry a fixed errorCode of -1, leaving the detail to the message. org.json
         * removes a key whose value is null, so an exception without a message yields no errorMsg
         * field.
         */
        @Override
        public void onFailure(IoTRequest ioTRequest, Exception e) {
            Log.i(TAG, "onFailure -> ioTRequest=" + ioTRequest + ":exception=" + e);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onFailure");
                data.put("platform", "android");
                data.put("errorCode", -1);
                data.put("errorMsg", e.getMessage());

                // Passing false to success keeps the script callback registered, so later events
                // from the same listener still reach it.
                moduleContext.success(data, false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Code, message, localizedMsg and data are copied from the response. Any of them that is
         * null is dropped from the object by org.json.
         */
        @Override
        public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
            Log.i(TAG, "onResponse -> ioTRequest=" + ioTRequest + ":ioTResponse=" + ioTResponse);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onResponse");
                data.put("platform", "android");
                data.put("code", ioTResponse.getCode());
                data.put("message", ioTResponse.getMessage());
                data.put("localizedMsg", ioTResponse.getLocalizedMsg());
                data.put("data", ioTResponse.getData());

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the fact that a request is being sent is reported; the request itself is logged but
         * not forwarded to the script.
         */
        @Override
        public void onSend(IoTRequest ioTRequest) {
            Log.i(TAG, "onSend -> ioTRequest=" + ioTRequest);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onSend");
                data.put("platform", "android");

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same shape as onSend, for the wrapped request the tracker sees at the point of actual
         * sending.
         */
        @Override
        public void onRealSend(IoTRequestWrapper ioTRequestWrapper) {
            Log.i(TAG, "onRealSend -> ioTRequestWrapper=" + ioTRequestWrapper);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onRealSend");
                data.put("platform", "android");

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Like onFailure, but it also carries errorLocalizedMsg, which for a plain exception
         * usually equals errorMsg.
         */
        @Override
        public void onRawFailure(IoTRequestWrapper ioTRequestWrapper, Exception e) {
            Log.i(TAG, "onRawFailure -> ioTRequestWrapper=" + ioTRequestWrapper + ":exception=" + e);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onRawFailure");
                data.put("platform", "android");
                data.put("errorCode", -1);
                data.put("errorMsg", e.getMessage());
                data.put("errorLocalizedMsg", e.getLocalizedMessage());

                moduleContext.success(data, false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Mirrors onResponse for the tracker's raw path, with the same fields and the same null
         * handling.
         */
        @Override
        public void onRawResponse(IoTRequestWrapper ioTRequestWrapper, IoTResponse ioTResponse) {
            Log.i(TAG, "onRawResponse -> ioTRequestWrapper=" + ioTRequestWrapper + ":ioTResponse=" + ioTResponse);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onRawResponse");
                data.put("platform", "android");
                data.put("code", ioTResponse.getCode());
                data.put("message", ioTResponse.getMessage());
                data.put("localizedMsg", ioTResponse.getLocalizedMsg());
                data.put("data", ioTResponse.getData());

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * onIoTRequestPayloadReady is called before anything else, so the intercepted request
         * continues with its payload as received. The script is only told that interception
         * happened, not shown the payload.
         */
        @Override
        public void onInterceptSend(IoTRequest ioTRequest, IoTRequestPayload ioTRequestPayload, IoTRequestPayloadCallback ioTRequestPayloadCallback) {
            ioTRequestPayloadCallback.onIoTRequestPayloadReady();
            Log.i(TAG, "onInterceptSend -> ioTRequest=" + ioTRequest + ":ioTRequestPayload=" + ioTRequestPayload);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onInterceptSend");
                data.put("platform", "android");

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The base class's handling runs first, with the caller's IoTCallback. The script is then
         * told about the failure in the same shape as onRawFailure.
         */
        @Override
        public void onInterceptFailure(IoTRequest ioTRequest, IoTRequestPayload ioTRequestPayload, Exception e, IoTCallback ioTCallback) {
            super.onInterceptFailure(ioTRequest, ioTRequestPayload, e, ioTCallback);
            Log.i(TAG, "onInterceptResponse -> ioTRequest=" + ioTRequest + ":ioTRequestPayload=" + ioTRequestPayload + ":exception=" + e);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onInterceptFailure");
                data.put("platform", "android");
                data.put("errorCode", -1);
                data.put("errorMsg", e.getMessage());
                data.put("errorLocalizedMsg", e.getLocalizedMessage());

                moduleContext.success(data, false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The base class's handling runs first, then the response fields are copied as in
         * onResponse and pushed to the script.
         */
        @Override
        public void onInterceptResponse(IoTRequest ioTRequest, IoTRequestPayload ioTRequestPayload, IoTResponse ioTResponse, IoTCallback ioTCallback) {
            super.onInterceptResponse(ioTRequest, ioTRequestPayload, ioTResponse, ioTCallback);
            Log.i(TAG, "onInterceptResponse -> ioTRequest=" + ioTRequest + ":ioTRequestPayload=" + ioTRequestPayload + ":ioTResponse=" + ioTResponse);

            JSONObject data = new JSONObject();
            try {
                data.put("listener", "onInterceptResponse");
                data.put("platform", "android");
                data.put("code", ioTResponse.getCode());
                data.put("message", ioTResponse.getMessage());
                data.put("localizedMsg", ioTResponse.getLocalizedMsg());
                data.put("data", ioTResponse.getData());

                moduleContext.success(data, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
