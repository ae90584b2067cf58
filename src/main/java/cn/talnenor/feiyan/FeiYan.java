/*
 * Bridges a web page to the IoT SDKs it imports: API requests, the mobile channel, login, push,
 * credentials, device discovery and provisioning, and device panels. Each page-callable method
 * reads its arguments from the UZModuleContext, calls an SDK singleton or a new SDK object, and
 * either returns a ModuleResult at once or answers later from an SDK callback. Callback answers
 * are JSON objects whose "listener" key names the event and whose "platform" key is "android", so
 * one page callback can tell results apart. Init methods such as iotApiInit, credentialInit,
 * loginBusinessInit and tmpSdkInit set up the singletons that later methods fetch. The
 * router-for-result fields link routerToUrlForResult to onActivityResult, and the listener fields
 * link each register call to its unregister call.
 */
package cn.talnenor.feiyan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.wireless.security.jaq.SecurityInit;
import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.dev.BoneDevHelper;
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus;
import com.aliyun.alink.business.devicecenter.api.discovery.IDiscoveryListener;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.extbone.BoneAddDeviceBiz;
import com.aliyun.alink.business.devicecenter.extbone.BoneHotspotHelper;
import com.aliyun.alink.business.devicecenter.extbone.BoneLocalDeviceMgr;
import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileConnectListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileDownstreamListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileRequestListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileSubscrbieListener;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectConfig;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;
import com.aliyun.alink.linksdk.tmp.TmpSdk;
import com.aliyun.alink.linksdk.tmp.api.DeviceManager;
import com.aliyun.alink.linksdk.tmp.api.TmpInitConfig;
import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThing;
import com.aliyun.alink.page.rn.InitializationHelper;
import com.aliyun.alink.sdk.bone.plugins.config.BoneConfig;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.iot.aep.component.router.Router;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Env;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTAuthProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTMockProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;
import com.aliyun.iot.aep.sdk.connectchannel.BoneChannel;
import com.aliyun.iot.aep.sdk.credential.IoTCredentialProviderImpl;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialListener;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageError;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import com.aliyun.iot.aep.sdk.credential.listener.IoTTokenInvalidListener;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.IRefreshSessionCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;
import com.aliyun.iot.aep.sdk.login.oa.OALoginAdapter;
import com.aliyun.iot.aep.sdk.login.plugin.BoneUserAccountPlugin;
import com.facebook.react.FrescoPackage;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module host exposes the methods prefixed jsmethod_ to page script. Each one takes the
 * calling page's context object, which holds the arguments, the Android context and the callback
 * used for asynchronous answers. Apart from the fields below, the class keeps no state. Every
 * other piece of state lives in the SDK singletons that the methods fetch again on each call.
 */
public class FeiYan extends UZModule {

    /**
     * Tag for every log line in the class. Most methods log a label on entry and then dump their
     * arguments, so filtering on this tag shows the order of calls.
     */
    private String TAG = "FY-SDK";

    /**
     * Callback of the latest routerToUrlForResult call. onActivityResult answers it once and then
     * sets it back to null. If the page calls routerToUrlForResult again before a result comes
     * back, this field is overwritten, and only the later callback is answered.
     */
    private UZModuleContext mRouterToUrlCallback = null;

    /**
     * Request code paired with the stored callback. onActivityResult only handles results that
     * carry this code, and resets it to 0 after answering. Example: routerToUrlForResult with
     * requestCode 7 stores 7, and a later RESULT_OK result for code 7 reaches the page.
     */
    private int mRouterToUrlRequestCode = 0;

    /** The tracker, downstream and connect listeners last registered, which the unregister calls remove. */
    private Tracker mTracker;
    private IMobileDownstreamListener mDownstreamListener;
    private IMobileConnectListener mConnectListener;

    /**
     * The host creates the module for a web view. No SDK work happens here, so each SDK stays
     * uninitialized until the page calls its own init method.
     */
    public FeiYan(UZWebView webView) {
        super(webView);
    }

    /**
     * Initializes the security SDK with the page's Android context. Any exception is caught and
     * only logged, and no callback is sent, so the page cannot tell success from failure.
     */
    public void jsmethod_securityInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "securityInit" );
        try {
            SecurityInit.Initialize(moduleContext.getContext());
        }catch (Exception e) {
            Log.e(TAG, "security-sdk-initialize-failed");
        }

    }

    /**
     * Passes one key and value pair into the security SDK's global user data. As in securityInit,
     * a failure is logged and swallowed.
     */
    public void jsmethod_setGlobalUserData(final UZModuleContext moduleContext) {
        Log.i(TAG, "setGlobalUserData" );
        String key = moduleContext.optString("key");
        String value = moduleContext.optString("value");
        try{
            SecurityInit.setGlobalUserData(key,value);
        }catch(Exception e){
            Log.e(TAG, "security-sdk-setGlobalUserData-failed");
        }
    }

    /**
     * Configures the API client singleton with a fixed host and the release environment, and
     * returns nothing to the page. getDefaultHost, setLanguage, and the tracker, mock-provider and
     * auth-provider methods all fetch this same singleton through getInstance.
     */
    public void jsmethod_iotApiInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "iotApiInit" );
        IoTAPIClientImpl.InitializeConfig config = new IoTAPIClientImpl.InitializeConfig();
        config.host = "api.link.aliyun.com";
        config.apiEnv = Env.RELEASE;
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.init(moduleContext.getContext(), config);
    }

    /**
     * Builds one API request from the page's arguments and sends it through a client from the
     * factory. The answer comes back once, either as onResponse with the response or as onFailure
     * with the exception.
     */
    public void jsmethod_sendIoTAPIClient(final UZModuleContext moduleContext) {
        Log.i(TAG, "sendIoTAPIClient" );
        // When the page leaves out scheme it defaults to 1. The switch below shows what each
        // number selects.
        int scheme = moduleContext.optInt("scheme",1);
        String host = moduleContext.optString("host");
        String path = moduleContext.optString("path");
        String apiVersion = moduleContext.optString("apiVersion");
        // Missing params send an empty map.
        JSONObject params = moduleContext.optJSONObject("params");
        Log.i(TAG, "scheme="+scheme+":host="+host+":path="+path+":apiVersion="+apiVersion+":params="+params );

        // Copies each top-level key of params into a plain map for the request builder. Nested
        // values are not converted: {"iotId":"x","props":{"a":1}} gives two entries, and the
        // second one is still a JSONObject.
        Map<String, Object> paramsMap = new HashMap<>();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                paramsMap.put(key, params.opt(key));
            }
        }

        IoTRequestBuilder itrb = new IoTRequestBuilder();
        // 1 selects HTTPS and 2 selects HTTP. Any other number matches no case and leaves the
        // builder's own default scheme in place.
        switch (scheme) {
            case 1:
                itrb = itrb.setScheme(Scheme.HTTPS);
                break;
            case 2:
                itrb = itrb.setScheme(Scheme.HTTP);
                break;
        }
        // Host, path and API version are applied only when they are non-null and non-empty. An
        // omitted argument therefore keeps the builder's default instead of being set to a blank
        // value.
        if (host != null && !"".equals(host)) {
            itrb = itrb.setHost(host);
        }
        if (path != null && !"".equals(path)) {
            itrb = itrb.setPath(path);
        }
        if (apiVersion != null && !"".equals(apiVersion)) {
            itrb = itrb.setApiVersion(apiVersion);
        }
        IoTRequest request = itrb.setParams(paramsMap).build();
        IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
        ioTAPIClient.send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                Log.i(TAG, "onFailure -> request=" + request + ":exception=" + e );
                JSONObject mJson = new JSONObject();
                try {
                    // The exception is stored as it is. When org.json turns the object into text,
                    // it writes a value that is not a JSON type as its toString text, so the page
                    // receives the exception's description, not its fields.
                    mJson.put("listener","onFailure");
                    mJson.put("platform","android");
                    mJson.put("exception",e);
                    // Passing true marks the callback as finished after this single result, which
                    // suits a single request. The channel, discovery and panel listeners below
                    // pass false instead, so their callback stays in place for repeated events.
                    moduleContext.success(mJson, true);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                Log.i(TAG, "onResponse -> request=" + request + ":response=" + response );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onResponse");
                    mJson.put("platform","android");
                    // The response object is written out through its toString as well, so its body
                    // does not arrive as nested JSON.
                    mJson.put("response",response);
                    moduleContext.success(mJson, true);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the request language on the shared client only. The language passed inside
     * boneMobileInit is fixed there, and this call does not change it.
     */
    public void jsmethod_setLanguage(final UZModuleContext moduleContext) {
        Log.i(TAG, "setLanguage" );
        String language = moduleContext.optString("language");
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.setLanguage(language);
    }

    /**
     * Answers at once: the client singleton's default host becomes the return value of the page
     * call.
     */
    public ModuleResult jsmethod_getDefaultHost(final UZModuleContext moduleContext) {
        Log.i(TAG, "getDefaultHost" );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        return new ModuleResult(ioTAPIClientImpl.getDefaultHost());
    }

    /**
     * Registers a tracker with six empty hooks, so requests pass through it but nothing is
     * reported to the page. Each call builds a new tracker and overwrites mTracker. An earlier
     * tracker stays registered with the client, but unregisterTracker can no longer reach it.
     */
    public void jsmethod_registerTracker(final UZModuleContext moduleContext) {
        Log.i(TAG, "registerTracker" );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        mTracker = new Tracker() {
            @Override
            public void onSend(IoTRequest ioTRequest) {

            }

            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {

            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {

            }

            @Override
            public void onRealSend(IoTRequestWrapper ioTRequestWrapper) {

            }

            @Override
            public void onRawFailure(IoTRequestWrapper ioTRequestWrapper, Exception e) {

            }

            @Override
            public void onRawResponse(IoTRequestWrapper ioTRequestWrapper, IoTResponse ioTResponse) {

            }
        };
        ioTAPIClientImpl.registerTracker(mTracker);
    }

    /**
     * Removes only the tracker held in mTracker. Before the first registerTracker call that field
     * is null, and null is what gets passed.
     */
    public void jsmethod_unregisterTracker(final UZModuleContext moduleContext) {
        Log.i(TAG, "unregisterTracker" );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.unregisterTracker(mTracker);
    }

    /**
     * Clears the client's trackers without resetting mTracker, so a later unregisterTracker still
     * passes the old reference.
     */
    public void jsmethod_clearTracker(final UZModuleContext moduleContext) {
        Log.i(TAG, "clearTracker" );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.clearTracker();
    }

    /**
     * Registers, under the name the page gives, a mock provider for intercepted sends. The
     * provider forwards the request, its payload and its payload callback to the page. All three
     * are written out as text by org.json.
     */
    public void jsmethod_registerMockProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "registerMockProvider" );
        String mock = moduleContext.optString("mock");
        Log.i(TAG, "mock="+mock );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.registerMockProvider(mock, new IoTMockProvider() {
            @Override
            public void onInterceptSend(IoTRequest ioTRequest, IoTRequestPayload ioTRequestPayload, IoTRequestPayloadCallback ioTRequestPayloadCallback) {
                Log.i(TAG, "onIoTTokenInvalid" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener", "onInterceptSend");
                    mJson.put("platform", "android");
                    mJson.put("ioTRequest", ioTRequest);
                    mJson.put("ioTRequestPayload", ioTRequestPayload);
                    mJson.put("ioTRequestPayloadCallback", ioTRequestPayloadCallback);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks the mock name up in the client and returns 1 or 0, because the result goes back to the
     * page as a number, not a boolean.
     */
    public ModuleResult jsmethod_hasIoTMockProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "hasIoTMockProvider" );
        String mock = moduleContext.optString("mock");
        Log.i(TAG, "mock="+mock );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        return new ModuleResult(ioTAPIClientImpl.hasIoTMockProvider(mock) ? 1 : 0);
    }

    /**
     * Removes a mock provider by name alone. No reference to the provider object is needed, so it
     * works even though registerMockProvider keeps none.
     */
    public void jsmethod_unregisterIoTMockProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "unregisterIoTMockProvider" );
        String mock = moduleContext.optString("mock");
        Log.i(TAG, "mock="+mock );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.unregisterIoTMockProvider(mock);
    }

    /**
     * Fills a connect config from the page's arguments and starts the mobile channel connection.
     * The inline listener sends every state change back through this same call's callback. That
     * listener is not stored, so unRegisterConnectListener cannot remove it.
     */
    public void jsmethod_mobileChannelConfig(final UZModuleContext moduleContext) {
        Log.i(TAG, "mobileChannelConfig" );
        String appkey = moduleContext.optString("appkey");
        String securityGuardAuthcode = moduleContext.optString("securityGuardAuthcode");
        String authServer = moduleContext.optString("authServer");
        String channelHost = moduleContext.optString("channelHost");
        int autoSelectChannelHost = moduleContext.optInt("autoSelectChannelHost",0);
        Log.i(TAG, "appkey="+appkey+":securityGuardAuthcode="+securityGuardAuthcode+":authServer="+authServer+":channelHost="+channelHost+":autoSelectChannelHost="+autoSelectChannelHost );
        MobileConnectConfig config = new MobileConnectConfig();
        config.appkey = appkey;
        config.securityGuardAuthcode = securityGuardAuthcode;
        config.authServer = authServer;
        config.channelHost = channelHost;
        // Any nonzero value turns on automatic channel-host selection, and 0, the default, turns
        // it off. Example: 2 becomes true.
        config.autoSelectChannelHost = autoSelectChannelHost != 0;

        MobileChannel.getInstance().startConnect(moduleContext.getContext(), config, new IMobileConnectListener() {
            @Override
            public void onConnectStateChange(MobileConnectState mobileConnectState) {
                Log.i(TAG, "onConnectStateChange -> MobileConnectState=" + mobileConnectState);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onConnectStateChange");
                    mJson.put("platform","android");
                    mJson.put("mobileConnectState",mobileConnectState);
                    // Passing false keeps the callback alive, so each later state change also
                    // reaches the page.
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a request to the given topic over the mobile channel. The SDK's second argument is
     * passed as null. On success the page gets the SDK's raw JSON text under jsonData. On failure
     * it gets the error object's text under error.
     */
    public void jsmethod_asyncSendRequest(final UZModuleContext moduleContext) {
        Log.i(TAG, "asyncSendRequest" );
        String topic = moduleContext.optString("topic");
        JSONObject params = moduleContext.optJSONObject("params");
        Log.i(TAG, "topic="+topic+":params="+params );
        MobileChannel.getInstance().asyncSendRequest(topic, null, params, new IMobileRequestListener() {
            @Override
            public void onSuccess(String jsonData) {
                Log.i(TAG, "onSuccess -> jsonData=" + jsonData );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("jsonData",jsonData);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(AError error) {
                Log.i(TAG, "onFailure -> error=" + error );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailure");
                    mJson.put("platform","android");
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Has the same shape as asyncSendRequest but uses the publish call, which takes no null
     * placeholder. Both calls answer with the same listener names and keys, so the page must keep
     * track of which request a result belongs to.
     */
    public void jsmethod_ayncSendPublishRequest(final UZModuleContext moduleContext) {
        Log.i(TAG, "ayncSendPublishRequest" );
        String topic = moduleContext.optString("topic");
        JSONObject params = moduleContext.optJSONObject("params");
        Log.i(TAG, "topic="+topic+":params="+params );
        MobileChannel.getInstance().ayncSendPublishRequest(topic, params, new IMobileRequestListener() {
            @Override
            public void onSuccess(String jsonData) {
                Log.i(TAG, "onSuccess -> jsonData=" + jsonData );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("jsonData",jsonData);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(AError error) {
                Log.i(TAG, "onFailure -> error=" + error );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailure");
                    mJson.put("platform","android");
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds the channel to the account string from the page. The result uses the same onSuccess
     * and onFailure keys as the channel request methods.
     */
    public void jsmethod_bindAccount(final UZModuleContext moduleContext) {
        Log.i(TAG, "bindAccount" );
        String account = moduleContext.optString("account");
        Log.i(TAG, "account="+account+"" );
        MobileChannel.getInstance().bindAccount(account, new IMobileRequestListener() {
            @Override
            public void onSuccess(String jsonData) {
                Log.i(TAG, "onSuccess -> jsonData=" + jsonData );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("jsonData",jsonData);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(AError error) {
                Log.i(TAG, "onFailure -> error=" + error );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailure");
                    mJson.put("platform","android");
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the channel's current account binding. It reads no arguments from the page.
     */
    public void jsmethod_unBindAccount(final UZModuleContext moduleContext) {
        Log.i(TAG, "unBindAccount" );
        MobileChannel.getInstance().unBindAccount(new IMobileRequestListener() {
            @Override
            public void onSuccess(String jsonData) {
                Log.i(TAG, "onSuccess -> jsonData=" + jsonData );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("jsonData",jsonData);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(AError error) {
                Log.i(TAG, "onFailure -> error=" + error );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailure");
                    mJson.put("platform","android");
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Subscribes to one topic. The callback gets onSuccess or onFailed, and each carries the topic
     * the SDK reports, so one page callback can follow several subscriptions.
     */
    public void jsmethod_subscrbie(final UZModuleContext moduleContext) {
        Log.i(TAG, "subscrbie" );
        String topic = moduleContext.optString("topic");
        Log.i(TAG, "topic="+topic+"" );
        MobileChannel.getInstance().subscrbie(topic, new IMobileSubscrbieListener() {
            @Override
            public void onSuccess(String topic) {
                Log.i(TAG, "onSuccess -> topic=" + topic );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("topic",topic);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String topic, AError error) {
                Log.i(TAG, "onFailed -> topic=" + topic + ":error=" + error);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailed");
                    mJson.put("platform","android");
                    mJson.put("topic",topic);
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean needUISafety() {
                return false;
            }
        });
    }

    /**
     * Mirrors subscrbie with the same listener names and keys. Because of that, the page cannot
     * tell an unsubscribe result from a subscribe result by its payload.
     */
    public void jsmethod_unSubscrbie(final UZModuleContext moduleContext) {
        Log.i(TAG, "unSubscrbie" );
        String topic = moduleContext.optString("topic");
        Log.i(TAG, "topic="+topic+"" );

        MobileChannel.getInstance().unSubscrbie(topic, new IMobileSubscrbieListener() {
            @Override
            public void onSuccess(String topic) {
                Log.i(TAG, "onSuccess -> topic=" + topic );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("topic",topic);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String topic, AError error) {
                Log.i(TAG, "onFailed -> topic=" + topic + ":error=" + error);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailed");
                    mJson.put("platform","android");
                    mJson.put("topic",topic);
                    mJson.put("error",error);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean needUISafety() {
                return false;
            }
        });
    }

    /**
     * Creates a listener for commands pushed down from the server, stores it for
     * unRegisterDownstreamListener, and registers it. Any nonzero flag becomes true for the SDK's
     * first argument. A second call replaces the stored reference, while the older listener stays
     * registered.
     */
    public void jsmethod_registerDownstreamListener(final UZModuleContext moduleContext) {
        Log.i(TAG, "registerDownstreamListener" );
        int flag = moduleContext.optInt("flag");
        Log.i(TAG, "flag="+flag+"" );
        mDownstreamListener = new IMobileDownstreamListener() {
            @Override
            public void onCommand(String method, String data) {
                Log.i(TAG, "onCommand -> method=" + method + ":data=" + data );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onCommand");
                    mJson.put("platform","android");
                    mJson.put("method",method);
                    mJson.put("data",data);
                    // Sends each command's method name and data text to the kept callback, which
                    // stays live for later commands.
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Accepts every method name, so no command is filtered out before onCommand forwards
            // it.
            @Override
            public boolean shouldHandle(String method) {
                return true;
            }
        };
        MobileChannel.getInstance().registerDownstreamListener(flag != 0, mDownstreamListener);
    }

    /**
     * Removes only the listener that the latest registerDownstreamListener call stored. Before any
     * such call, null is passed.
     */
    public void jsmethod_unRegisterDownstreamListener(final UZModuleContext moduleContext) {
        Log.i(TAG, "unRegisterDownstreamListener" );
        String topic = moduleContext.optString("topic");
        Log.i(TAG, "topic="+topic+"" );
        MobileChannel.getInstance().unRegisterDownstreamListener(mDownstreamListener);
    }

    /**
     * Works like registerDownstreamListener but for connection state: the listener is kept in
     * mConnectListener, and any nonzero flag becomes true. Its events use the same
     * onConnectStateChange name as the listener in mobileChannelConfig, so the payload does not
     * show which registration fired.
     */
    public void jsmethod_registerConnectListener(final UZModuleContext moduleContext) {
        Log.i(TAG, "registerConnectListener" );
        int flag = moduleContext.optInt("flag");
        Log.i(TAG, "flag="+flag+"" );
        mConnectListener = new IMobileConnectListener() {
            @Override
            public void onConnectStateChange(MobileConnectState mobileConnectState) {
                Log.i(TAG, "onConnectStateChange -> mobileConnectState=" + mobileConnectState );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onConnectStateChange");
                    mJson.put("platform","android");
                    mJson.put("mobileConnectState",mobileConnectState);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        MobileChannel.getInstance().registerConnectListener(flag != 0, mConnectListener);
    }

    /**
     * Removes the listener stored by registerConnectListener. The listener passed in
     * mobileChannelConfig is not held here, so this call does not affect it.
     */
    public void jsmethod_unRegisterConnectListener(final UZModuleContext moduleContext) {
        Log.i(TAG, "unRegisterConnectListener" );
        MobileChannel.getInstance().unRegisterConnectListener(mConnectListener);
    }

    /**
     * Sets up the login layer. The adapter is initialized first and then handed to LoginBusiness,
     * and both calls use the same "online" environment name.
     */
    public void jsmethod_loginBusinessInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "jsmethod_loginBusinessInit" );
        OALoginAdapter loginAdapter = new OALoginAdapter(moduleContext.getContext());
        // 初始化oa登录组件：运行环境与研发测试环境编号
        loginAdapter.init("online", "114d");

        LoginBusiness.init(moduleContext.getContext(), loginAdapter, "online");
    }

    /**
     * Starts the login flow and answers once. onLoginSuccess carries no data. onLoginFailed
     * carries the SDK's numeric code and message.
     */
    public void jsmethod_login(final UZModuleContext moduleContext) {
        Log.i(TAG, "login" );
        LoginBusiness.login(new ILoginCallback() {
            @Override
            public void onLoginSuccess() {
                Log.i(TAG, "onLoginSuccess" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onLoginSuccess");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginFailed(int code, String error) {
                Log.i(TAG, "onLoginFailed -> code=" + code + ":error=" + error);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onLoginFailed");
                    mJson.put("platform","android");
                    mJson.put("code",code);
                    mJson.put("error",error);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs the user out and answers once, in the same form as login: onLogoutSuccess with no data,
     * or onLogoutFailed with a code and message.
     */
    public void jsmethod_logout(final UZModuleContext moduleContext) {
        Log.i(TAG, "logout" );
        LoginBusiness.logout(new ILogoutCallback() {
            @Override
            public void onLogoutSuccess() {
                Log.i(TAG, "onLogoutSuccess" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onLogoutSuccess");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogoutFailed(int code, String error) {
                Log.i(TAG, "onLogoutFailed -> code=" + code + ":error=" + error);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onLogoutFailed");
                    mJson.put("platform","android");
                    mJson.put("code",code);
                    mJson.put("error",error);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for a session refresh with the SDK's boolean argument fixed to true. Neither callback
     * carries data, so the page only learns whether the refresh succeeded.
     */
    public void jsmethod_refreshSession(final UZModuleContext moduleContext) {
        Log.i(TAG, "refreshSession" );
        LoginBusiness.refreshSession(true, new IRefreshSessionCallback() {
            @Override
            public void onRefreshSuccess() {
                Log.i(TAG, "onRefreshSuccess" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onRefreshSuccess");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshFailed() {
                Log.i(TAG, "onRefreshFailed" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onRefreshFailed");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the SDK's user info object directly as the call's value, without building JSON from
     * it first.
     */
    public ModuleResult jsmethod_getUserInfo(final UZModuleContext moduleContext) {
        Log.i(TAG, "getUserInfo" );
        UserInfo userInfo = LoginBusiness.getUserInfo();
        return new ModuleResult(userInfo);
    }

    /**
     * Returns the login state as 1 or 0 instead of a boolean, like the other yes-or-no queries in
     * the class.
     */
    public ModuleResult jsmethod_isLogin(final UZModuleContext moduleContext) {
        Log.i(TAG, "isLogin" );
        boolean isLogin = LoginBusiness.isLogin();
        return new ModuleResult(isLogin ? 1 : 0);
    }

    /**
     * Returns the current session id string as reported by LoginBusiness.
     */
    public ModuleResult jsmethod_getSessionId(final UZModuleContext moduleContext) {
        Log.i(TAG, "getSessionId" );
        String sessionid = LoginBusiness.getSessionId();
        return new ModuleResult(sessionid);
    }

    /**
     * Returns the session info object as it is. Its type is only known as Object here.
     */
    public ModuleResult jsmethod_getSessionInfo(final UZModuleContext moduleContext) {
        Log.i(TAG, "getSessionInfo" );
        Object sessionInfo = LoginBusiness.getSessionInfo();
        return new ModuleResult(sessionInfo);
    }

    /**
     * Returns the environment name that LoginBusiness reports, which loginBusinessInit set as
     * "online".
     */
    public ModuleResult jsmethod_getEnv(final UZModuleContext moduleContext) {
        Log.i(TAG, "getEnv" );
        String env = LoginBusiness.getEnv();
        return new ModuleResult(env);
    }

    /**
     * Sets up push in this order: PushServiceFactory.init runs before getCloudPushService, and the
     * auth code is set on the service before register. The registration result comes back once, as
     * onSuccess with the response text or onFailed with the error code and message.
     */
    public void jsmethod_pushServiceInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "pushServiceInit" );

        String authCode = moduleContext.optString("authCode");

        Log.i(TAG, "authCode="+authCode+"" );

        PushServiceFactory.init(moduleContext.getContext());
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setSecurityGuardAuthCode(authCode);
        pushService.register(moduleContext.getContext(), new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "onSuccess -> response=" + response );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("response",response);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.i(TAG, "onFailed -> errorCode=" + errorCode + ":errorMessage=" + errorMessage);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailed");
                    mJson.put("platform","android");
                    mJson.put("errorCode",errorCode);
                    mJson.put("errorMessage",errorMessage);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Initializes the page runtime with a fixed release plugin environment, a production server
     * environment and the zh-CN language. It then adds the Fresco image package to the global
     * package list. None of these values come from the page.
     */
    public void jsmethod_boneMobileInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneMobileInit" );
        String serverEnv = "production";
        String pluginEnv = "release";
        String language = "zh-CN";

        InitializationHelper.initialize(
                moduleContext.getContext(),
                pluginEnv,
                serverEnv,
                language);
        RNGlobalConfig.addBizPackage(new FrescoPackage());
    }

    /**
     * Opens the URL through the router. Nothing comes back to the page. routerToUrlForResult is
     * the variant that delivers a result.
     */
    public void jsmethod_routerToUrl(final UZModuleContext moduleContext) {
        Log.i(TAG, "routerToUrl" );
        String url = moduleContext.optString("url");
        Log.i(TAG, "url="+url+"" );
        Router.getInstance().toUrl(moduleContext.getContext(), url);
    }

    /**
     * The page's context must be an Activity, because the router starts the target from it for a
     * result. Any other context fails the cast. productKey travels to the target in the bundle
     * under the same key.
     */
    public void jsmethod_routerToUrlForResult(final UZModuleContext moduleContext) {
        Log.i(TAG, "routerToUrlForResult" );
        String productKey = moduleContext.optString("productKey");
        String url = moduleContext.optString("url");
        int requestCode = moduleContext.optInt("requestCode");
        Log.i(TAG, "productKey="+productKey+":url="+url+":requestCode="+requestCode+"" );
        // The callback and the request code are stored before navigation starts, so
        // onActivityResult can match the result even if it arrives quickly.
        mRouterToUrlCallback = moduleContext;
        mRouterToUrlRequestCode = requestCode;
        Bundle bundle = new Bundle();
        bundle.putString("productKey", productKey);
        Router.getInstance().toUrlForResult(
                (Activity) moduleContext.getContext(),
                url,
                requestCode,
                bundle);
    }

    /**
     * Fetches bundle info from the given address. When the helper turns it into router info, the
     * method opens that URL together with its bundle. A null router info ends quietly. The page
     * callback is never called: errors only appear as a short toast, and a non-null exception is
     * printed.
     */
    public void jsmethod_getBundleInfoAsync(final UZModuleContext moduleContext) {
        Log.i(TAG, "getBundleInfoAsync" );
        String ip = moduleContext.optString("ip");
        Log.i(TAG, "ip="+ip+"" );
        new BoneDevHelper().getBundleInfoAsync(moduleContext.getContext(), ip, new BoneDevHelper.OnBondBundleInfoGetListener() {
            @Override
            public void onSuccess(BoneDevHelper.BoneBundleInfo boneBundleInfo) {
                BoneDevHelper.RouterInfo info = new BoneDevHelper().handleBundleInfo(moduleContext.getContext(), boneBundleInfo);
                if (null == info)
                    return;
                Router.getInstance().toUrl(moduleContext.getContext(), info.url, info.bundle);
            }

            @Override
            public void onError(String msg, Exception e) {
                Toast.makeText(moduleContext.getContext(), msg, Toast.LENGTH_SHORT).show();
                if (null != e)
                    e.printStackTrace();
            }
        });
    }

    /**
     * Registers the user account plugin class under the name that page script uses to reach it.
     */
    public void jsmethod_boneRegisterUserAccount(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneRegisterUserAccount" );
        BonePluginRegistry.register("BoneUserAccount", BoneUserAccountPlugin.class);
    }

    /**
     * Registers BoneThing alone. boneRegisterLocalDeviceMgr also registers it under the same name.
     */
    public void jsmethod_boneRegisterThing(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneRegisterThing" );
        BonePluginRegistry.register("BoneThing", BoneThing.class);
    }

    /**
     * Registers the add-device, local device manager and hotspot plugins, and registers BoneThing
     * again, so this one call covers what boneRegisterThing does.
     */
    public void jsmethod_boneRegisterLocalDeviceMgr(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneRegisterLocalDeviceMgr" );
        BonePluginRegistry.register("BoneAddDeviceBiz", BoneAddDeviceBiz.class);
        BonePluginRegistry.register("BoneLocalDeviceMgr", BoneLocalDeviceMgr.class);
        BonePluginRegistry.register("BoneHotspotHelper", BoneHotspotHelper.class);
        BonePluginRegistry.register("BoneThing", BoneThing.class);
    }

    /**
     * Registers the channel plugin under the BoneChannel name.
     */
    public void jsmethod_boneRegisterChannel(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneRegisterChannel" );
        BonePluginRegistry.register("BoneChannel", BoneChannel.class);
    }

    /**
     * Stores a string pair in BoneConfig. boneConfigGet reads the value back by the same key.
     */
    public void jsmethod_boneConfigSet(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneConfigSet" );
        String key = moduleContext.optString("key");
        String value = moduleContext.optString("value");
        Log.i(TAG, "key="+key+":value="+value+"" );
        BoneConfig.set(key,value);
    }

    /**
     * Returns the BoneConfig value for the key at once, as the call's return value.
     */
    public ModuleResult jsmethod_boneConfigGet(final UZModuleContext moduleContext) {
        Log.i(TAG, "boneConfigGet" );
        String key = moduleContext.optString("key");
        Log.i(TAG, "key="+key+"" );
        return new ModuleResult(BoneConfig.get(key));
    }

    /**
     * Initializes the credential manager with the app key. The credential methods below, including
     * registerIoTAuthProvider, fetch the manager afterwards through getInstance.
     */
    public void jsmethod_credentialInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "credentialInit" );
        String appKey = moduleContext.optString("appKey");
        Log.i(TAG, "appKey="+appKey+"" );
        IoTCredentialManageImpl.init(appKey);
    }

    public ModuleResult jsmethod_getIoTCredential(final UZModuleContext moduleContext) {
        Log.i(TAG, "getIoTCredential" );
        // The manager is fetched for the page's application, as in every credential method below.
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application) moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.getIoTCredential());
    }

    /**
     * Clears the stored token information in the credential manager. It returns nothing to the
     * page.
     */
    public void jsmethod_clearIoTTokenInfo(final UZModuleContext moduleContext) {
        Log.i(TAG, "clearIoTTokenInfo" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application) moduleContext.getContext().getApplicationContext());
        ioTCredentialManageImpl.clearIoTTokenInfo();
    }

    /**
     * Returns the account type held by the credential manager. setAccountType writes the same
     * value.
     */
    public ModuleResult jsmethod_getAccountType(final UZModuleContext moduleContext) {
        Log.i(TAG, "getAccountType" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application) moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.getAccountType());
    }

    /**
     * Returns the identity that the credential manager holds, as the call's value.
     */
    public ModuleResult jsmethod_getIoTIdentity(final UZModuleContext moduleContext) {
        Log.i(TAG, "getIoTIdentity" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application) moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.getIoTIdentity());
    }

    /**
     * Returns the stored refresh token at once.
     */
    public ModuleResult jsmethod_getIoTRefreshToken(final UZModuleContext moduleContext) {
        Log.i(TAG, "getIoTRefreshToken" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.getIoTRefreshToken());
    }

    /**
     * Returns the stored token at once. isIoTTokenExpired tells whether it is still valid.
     */
    public ModuleResult jsmethod_getIoTToken(final UZModuleContext moduleContext) {
        Log.i(TAG, "getIoTToken" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.getIoTToken());
    }

    /**
     * Turns the manager's expiry check into 1 for expired and 0 otherwise.
     */
    public ModuleResult jsmethod_isIoTRefreshTokenExpired(final UZModuleContext moduleContext) {
        Log.i(TAG, "isIoTRefreshTokenExpired" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.isIoTRefreshTokenExpired() ? 1 : 0);
    }

    /**
     * Same as the refresh-token check, but for the main token: 1 means expired, 0 means not
     * expired.
     */
    public ModuleResult jsmethod_isIoTTokenExpired(final UZModuleContext moduleContext) {
        Log.i(TAG, "isIoTTokenExpired" );
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        return new ModuleResult(ioTCredentialManageImpl.isIoTTokenExpired() ? 1 : 0);
    }

    /**
     * Writes the page's account type into the credential manager.
     */
    public void jsmethod_setAccountType(final UZModuleContext moduleContext) {
        Log.i(TAG, "setAccountType" );
        String accountType = moduleContext.optString("accountType");
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        ioTCredentialManageImpl.setAccountType(accountType);
    }

    /**
     * Writes the page's auth code into the credential manager.
     */
    public void jsmethod_setAuthCode(final UZModuleContext moduleContext) {
        Log.i(TAG, "setAuthCode" );
        String authCode = moduleContext.optString("authCode");
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        ioTCredentialManageImpl.setAuthCode(authCode);
    }

    /**
     * Refreshes the credential asynchronously and answers once. The SDK's callbacks are renamed
     * for the page: success becomes onSuccess with the credential data text, and failure becomes
     * onFailed with the error text.
     */
    public void jsmethod_asyncRefreshIoTCredential(final UZModuleContext moduleContext) {
        Log.i(TAG, "setAuthCode" );
        moduleContext.optString("authCode");
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        ioTCredentialManageImpl.asyncRefreshIoTCredential(new IoTCredentialListener() {
            @Override
            public void onRefreshIoTCredentialSuccess(IoTCredentialData ioTCredentialData) {
                Log.i(TAG, "onRefreshIoTCredentialSuccess -> ioTCredentialData=" + ioTCredentialData );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onSuccess");
                    mJson.put("platform","android");
                    mJson.put("ioTCredentialData",ioTCredentialData);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshIoTCredentialFailed(IoTCredentialManageError ioTCredentialManageError) {
                Log.i(TAG, "onRefreshIoTCredentialFailed -> ioTCredentialManageError=" + ioTCredentialManageError );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onFailed");
                    mJson.put("platform","android");
                    mJson.put("ioTCredentialManageError",ioTCredentialManageError);
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers a provider that draws credentials from the credential manager under the iotAuth
     * key. This requires credentialInit to have run.
     */
    public void jsmethod_registerIoTAuthProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "registerIoTAuthProvider" );
        String iotAuth = moduleContext.optString("iotAuth");
        Log.i(TAG, "iotAuth="+iotAuth );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();

        IoTAuthProvider ioTAuthProvider = new IoTCredentialProviderImpl(IoTCredentialManageImpl.getInstance((Application) moduleContext.getContext().getApplicationContext()));
        ioTAPIClientImpl.registerIoTAuthProvider(iotAuth, ioTAuthProvider);
    }

    /**
     * Reads the name from the "provider" key, whereas register and unregister read "iotAuth". The
     * answer is 1 when a provider is registered under that name and 0 otherwise.
     */
    public ModuleResult jsmethod_hasIoTAUthProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "hasIoTAUthProvider" );
        String provider = moduleContext.optString("provider");
        Log.i(TAG, "iotAprovideruth="+provider );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        return new ModuleResult(ioTAPIClientImpl.hasIoTAUthProvider(provider) ? 1 : 0);
    }

    /**
     * Removes the auth provider registered under the iotAuth name. It needs no reference to the
     * provider object.
     */
    public void jsmethod_unregisterIoTAuthProvider(final UZModuleContext moduleContext) {
        Log.i(TAG, "unregisterIoTAuthProvider" );
        String iotAuth = moduleContext.optString("iotAuth");
        Log.i(TAG, "iotAuth="+iotAuth );
        IoTAPIClientImpl ioTAPIClientImpl = IoTAPIClientImpl.getInstance();
        ioTAPIClientImpl.unregisterIoTAuthProvider(iotAuth);
    }

    /**
     * Gives the credential manager a listener that tells the page when the token has become
     * invalid. The event carries nothing beyond its listener name.
     */
    public void jsmethod_setIotCredentialListenerList(final UZModuleContext moduleContext) {
        Log.i(TAG, "setIotCredentialListenerList" );
        moduleContext.optString("authCode");
        IoTCredentialManageImpl ioTCredentialManageImpl = IoTCredentialManageImpl.getInstance((Application)moduleContext.getContext().getApplicationContext());
        ioTCredentialManageImpl.setIotCredentialListenerList(new IoTTokenInvalidListener() {
            @Override
            public void onIoTTokenInvalid() {
                Log.i(TAG, "onIoTTokenInvalid" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onIoTTokenInvalid");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts local device discovery and keeps the callback open. Each device found nearby arrives
     * as its own onLocalDeviceFound event. Enrollee devices arrive together as one list per
     * onEnrolleeDeviceFound event.
     */
    public void jsmethod_startDiscovery(final UZModuleContext moduleContext) {
        Log.i(TAG, "startDiscovery" );
        LocalDeviceMgr localDeviceMgr = LocalDeviceMgr.getInstance();
        localDeviceMgr.startDiscovery(moduleContext.getContext(), new IDiscoveryListener() {
            @Override
            public void onLocalDeviceFound(DeviceInfo deviceInfo) {
                Log.i(TAG, "onLocalDeviceFound -> deviceInfo=" + deviceInfo );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onLocalDeviceFound");
                    mJson.put("platform","android");
                    mJson.put("deviceInfo",deviceInfo);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEnrolleeDeviceFound(List<DeviceInfo> devices) {
                Log.i(TAG, "onEnrolleeDeviceFound -> devices=" + devices );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onEnrolleeDeviceFound");
                    mJson.put("platform","android");
                    mJson.put("devices",devices);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the discovery that startDiscovery began on the LocalDeviceMgr singleton.
     */
    public void jsmethod_stopDiscovery(final UZModuleContext moduleContext) {
        Log.i(TAG, "stopDiscovery" );
        LocalDeviceMgr localDeviceMgr = LocalDeviceMgr.getInstance();
        localDeviceMgr.stopDiscovery();
    }

    /**
     * Describes the device to add. The four page values go onto a new DeviceInfo, which is handed
     * to the AddDeviceBiz singleton that startAddDevice and toggleProvision also fetch.
     */
    public void jsmethod_setDevice(final UZModuleContext moduleContext) {
        Log.i(TAG, "stopDiscovery" );
        String productKey = moduleContext.optString("productKey");
        String deviceName = moduleContext.optString("deviceName");
        String productId = moduleContext.optString("productId");
        String linkType = moduleContext.optString("linkType");
        Log.i(TAG, "productKey="+productKey+":deviceName="+deviceName+":productId="+productId+":linkType="+linkType );
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;
        deviceInfo.deviceName = deviceName;
        deviceInfo.productId = productId;
        deviceInfo.linkType = linkType;
        AddDeviceBiz addDeviceBiz = AddDeviceBiz.getInstance();
        addDeviceBiz.setDevice(deviceInfo);
    }

    /**
     * Runs the add-device flow on the same singleton and forwards each stage to the kept page
     * callback, through pre-check, prepare, provisioning and the final result.
     */
    public void jsmethod_startAddDevice(final UZModuleContext moduleContext) {
        Log.i(TAG, "stopDiscovery" );
        AddDeviceBiz addDeviceBiz = AddDeviceBiz.getInstance();
        addDeviceBiz.startAddDevice(moduleContext.getContext(), new IAddDeviceListener() {
            @Override
            public void onPreCheck(boolean isPassed, DCErrorCode dcErrorCode) {
                Log.i(TAG, "onPreCheck -> b=" + isPassed + ":dcErrorCode=" + dcErrorCode);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onPreCheck");
                    mJson.put("platform","android");
                    // The pass or fail flag is sent under the key "b", with the error code beside
                    // it.
                    mJson.put("b",isPassed);
                    mJson.put("dcErrorCode",dcErrorCode);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProvisionPrepare(int prepareType) {
                Log.i(TAG, "onPreCheck -> prepareType=" + prepareType);
                JSONObject mJson = new JSONObject();
                try {
                    // This event is also sent under the onPreCheck name. The page tells it apart
                    // from the real pre-check by the prepareType key in place of b and
                    // dcErrorCode.
                    mJson.put("listener","onPreCheck");
                    mJson.put("platform","android");
                    mJson.put("prepareType",prepareType);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProvisioning() {
                Log.i(TAG, "onPreCheck" );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onProvisioning");
                    mJson.put("platform","android");
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Deprecated
            @Override
            public void onProvisionStatus(ProvisionStatus provisionStatus) {
                Log.i(TAG, "onProvisionStatus -> provisionStatus=" + provisionStatus);
                JSONObject mJson = new JSONObject();
                try {
                    // Both this event and onProvisionedResult use the name provisionStatus. The
                    // page tells them apart by whether b and deviceInfo are present.
                    mJson.put("listener","provisionStatus");
                    mJson.put("platform","android");
                    mJson.put("provisionStatus",provisionStatus);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProvisionedResult(boolean isSuccess, DeviceInfo deviceInfo, DCErrorCode dcErrorCode) {
                Log.i(TAG, "onProvisionStatus -> b=" + isSuccess + ":deviceInfo=" + deviceInfo + ":dcErrorCode=" + dcErrorCode);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","provisionStatus");
                    mJson.put("platform","android");
                    mJson.put("b",isSuccess);
                    mJson.put("deviceInfo",deviceInfo);
                    mJson.put("dcErrorCode",dcErrorCode);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the Wi-Fi network name, password and timeout to the add-device singleton. The log
     * line includes the network name and the timeout but not the password.
     */
    public void jsmethod_toggleProvision(final UZModuleContext moduleContext) {
        Log.i(TAG, "stopDiscovery" );
        String ssid = moduleContext.optString("ssid");
        String password = moduleContext.optString("password");
        int timeout = moduleContext.optInt("timeout");
        Log.i(TAG, "ssid="+ssid+":timeout="+timeout );
        AddDeviceBiz addDeviceBiz = AddDeviceBiz.getInstance();
        addDeviceBiz.toggleProvision(ssid, password, timeout);
    }

    /**
     * Stops the add-device flow on the shared singleton.
     */
    public void jsmethod_stopAddDevice(final UZModuleContext moduleContext) {
        Log.i(TAG, "stopAddDevice" );
        AddDeviceBiz addDeviceBiz = AddDeviceBiz.getInstance();
        addDeviceBiz.stopAddDevice();
    }

    /**
     * Sets the provisioning mode from the page's link type string on the add-device singleton.
     */
    public void jsmethod_setAliProvisionMode(final UZModuleContext moduleContext) {
        Log.i(TAG, "setAliProvisionMode" );
        String linkType = moduleContext.optString("linkType");
        Log.i(TAG, "linkType="+linkType );
        AddDeviceBiz addDeviceBiz = AddDeviceBiz.getInstance();
        addDeviceBiz.setAliProvisionMode(linkType);
    }

    /**
     * Asks the hotspot helper to restore the phone's Wi-Fi connection, using the page's context.
     */
    public void jsmethod_recoverWiFiConnect(final UZModuleContext moduleContext) {
        Log.i(TAG, "recoverWiFiConnect" );
        HotspotHelper hotspotHelper = HotspotHelper.getInstance();
        hotspotHelper.recoverWiFiConnect(moduleContext.getContext());
    }

    /**
     * Initializes the thing-model SDK with the host's base context, not the page context.
     * discoverDevices takes its device manager from this SDK.
     */
    public void jsmethod_tmpSdkInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "tmpSdkInit" );
        //初始化SDK
        TmpInitConfig config = new TmpInitConfig(2);
        TmpSdk.init(UZUtility.getBaseContext(), config);
    }

    /**
     * Starts device discovery with no listener and reads no page arguments, so this method sends
     * nothing back to the page.
     */
    public void jsmethod_discoverDevices(final UZModuleContext moduleContext) {
        Log.i(TAG, "discoverDevices" );
        DeviceManager deviceManager = TmpSdk.getDeviceManager();
        deviceManager.discoverDevices(null, 5000L, null);
    }

    /**
     * Each panel method builds a new PanelDevice from the iotid, and no instance is kept between
     * calls. The init result comes back as onComplete, with the flag under b and the result under
     * obj.
     */
    public void jsmethod_panelDeviceInit(final UZModuleContext moduleContext) {
        Log.i(TAG, "discoverDevices" );
        String iotid = moduleContext.optString("iotid");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.init(moduleContext.getContext(), new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> b=" + bSuc + ":obj=" + result);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("b",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the device's status through a new PanelDevice. The answer is onComplete, with the
     * flag under bSuc and the result object's text under obj.
     */
    public void jsmethod_getStatus(final UZModuleContext moduleContext) {
        Log.i(TAG, "getStatus" );
        String iotid = moduleContext.optString("iotid");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.getStatus(new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> bSuc=" + bSuc + ":obj=" + result);
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("bSuc",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the device's properties. The answer takes the same form as getStatus, with the keys
     * bSuc and obj.
     */
    public void jsmethod_getProperties(final UZModuleContext moduleContext) {
        Log.i(TAG, "getProperties" );
        String iotid = moduleContext.optString("iotid");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.getProperties(new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> bSuc=" + bSuc+":obj="+result );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("bSuc",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the page's paramsStr text to the device as a property update, and answers with bSuc
     * and obj.
     */
    public void jsmethod_setProperties(final UZModuleContext moduleContext) {
        Log.i(TAG, "getProperties" );
        String iotid = moduleContext.optString("iotid");
        String paramsStr = moduleContext.optString("paramsStr");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.setProperties(paramsStr, new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> bSuc=" + bSuc+":obj="+result );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("bSuc",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls a device service with the paramsStr text. The answer has the same keys as the other
     * panel methods.
     */
    public void jsmethod_invokeService(final UZModuleContext moduleContext) {
        Log.i(TAG, "invokeService" );
        String iotid = moduleContext.optString("iotid");
        String paramsStr = moduleContext.optString("paramsStr");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.invokeService(paramsStr, new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> bSuc=" + bSuc+":obj="+result );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("bSuc",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Subscribes to every event of the device. Each event is sent as onComplete, with the event id
     * under topic and the device id under iotid, and the kept callback receives each one.
     */
    public void jsmethod_subAllEvent(final UZModuleContext moduleContext) {
        Log.i(TAG, "subAllEvent" );
        String iotid = moduleContext.optString("iotid");
        moduleContext.optString("paramsStr");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.subAllEvent(new IPanelEventCallback() {
            @Override
            public void onNotify(String iotid, String eventId, Object result) {
                Log.i(TAG, "onComplete -> iotid=" + iotid+":topic="+eventId+":obj="+result );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("iotid",iotid);
                    mJson.put("topic",eventId);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Clears the access token cache of the DeviceManager singleton. It returns nothing to the
     * page.
     */
    public void jsmethod_clearAccessTokenCache(final UZModuleContext moduleContext) {
        Log.i(TAG, "discoverDevices" );
        DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.clearAccessTokenCache();
    }

    /**
     * Fetches the device's thing model description through a new PanelDevice, and answers with
     * bSuc and obj like the other panel calls.
     */
    public void jsmethod_getTsl(final UZModuleContext moduleContext) {
        Log.i(TAG, "invokeService" );
        String iotid = moduleContext.optString("iotid");
        moduleContext.optString("paramsStr");
        Log.i(TAG, "iotid="+iotid );
        PanelDevice panelDevice = new PanelDevice(iotid);
        panelDevice.getTsl(new IPanelCallback() {
            @Override
            public void onComplete(boolean bSuc, Object result) {
                Log.i(TAG, "onComplete -> bSuc=" + bSuc+":obj="+result );
                JSONObject mJson = new JSONObject();
                try {
                    mJson.put("listener","onComplete");
                    mJson.put("platform","android");
                    mJson.put("bSuc",bSuc);
                    mJson.put("obj",result);
                    moduleContext.success(mJson, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Delivers a routed page's result to the stored callback. Only RESULT_OK with the stored
     * request code counts, and the "result" extra must parse as JSON. The state is cleared only
     * after a successful send. Example: with code 7 stored, an extra of {"ok":true} answers once
     * and resets the code to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK &&
                requestCode == mRouterToUrlRequestCode) {
            // A null Intent or a missing extra ends the method here, and the stored callback stays
            // in place for a later result.
            String result = data == null ? null : data.getStringExtra("result");
            if (null == result || null == mRouterToUrlCallback)
                return;
            try {
                // If the extra is not valid JSON, the parse throws before the fields are cleared,
                // so the stored callback and code both remain.
                JSONObject ret = new JSONObject(result);
                mRouterToUrlCallback.success(ret, true);
                mRouterToUrlCallback = null;
                mRouterToUrlRequestCode = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
