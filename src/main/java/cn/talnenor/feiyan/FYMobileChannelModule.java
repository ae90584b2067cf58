/*
 * Exposes the SDK's mobile channel (connecting, requests, publishing, account binding, topic
 * subscription and downstream commands) as synchronous script methods of a web-view module. Each
 * script method wraps the caller's module context in a FYMobileChannelListener and stores it in
 * the listeners map. The key is either a fresh id from cbid or the topic. The method then hands
 * the listener to the MobileChannel singleton and returns the key to the script. Later callbacks
 * on the listener are packed into a JSON object tagged with the callback name and sent back
 * through that context. The matching un-methods look the key up to find the listener to pass back
 * to the channel, then remove the entry.
 */
package cn.talnenor.feiyan;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileConnectListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileDownstreamListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileRequestListener;
import com.aliyun.alink.linksdk.channel.mobile.api.IMobileSubscrbieListener;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectConfig;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;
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

public class FYMobileChannelModule extends UZModule {

    /**
     * Log tag shared by every method here and by the inner listener's callbacks.
     */
    private String TAG = "FY-SDK";

    /**
     * Static, so ids keep counting across all module instances; because it is pre-incremented, the
     * first id handed out is "1", then "2", and so on.
     */
    private static int cbid = 0;
    /**
     * Holds numeric ids from cbid and raw topic strings in one key space, so a topic spelled like
     * an existing id, such as "3", replaces that entry.
     */
    private Map<String,FYMobileChannelListener> listeners = new HashMap<>();

    public FYMobileChannelModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Builds the connect settings from the envs keys KEY_APPKEY and KEY_HOST and starts the
     * connection. It returns 0 at once; the connection outcome arrives later through
     * listener.onConnectStateChange.
     */
    public int init(Context context, SDKConfigure config, Map<String, String> envs, FYMobileChannelListener listener){
        Log.i(TAG,"FYMobileChannel -> init");
        MobileConnectConfig mobileConnectConfig = new MobileConnectConfig();
        mobileConnectConfig.appkey = envs.get("KEY_APPKEY");
        mobileConnectConfig.securityGuardAuthcode = "114d";
        mobileConnectConfig.authServer = envs.get("KEY_HOST");
        mobileConnectConfig.channelHost = "";
        mobileConnectConfig.autoSelectChannelHost = false;
        Log.i(TAG,"appkey="+mobileConnectConfig.appkey+"， authServer="+mobileConnectConfig.authServer);
        // Asynchronous: connection state changes are delivered to the listener, not returned here.
        MobileChannel.getInstance().startConnect(context,mobileConnectConfig,listener);
        return 0;
    }

    //--------------- mobileChannel --------------------

    public ModuleResult jsmethod_init_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"init");
        // The listener is stored under a new id, but this method returns resultCode rather than
        // that id.
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        String callback_id = String.valueOf(++cbid);
        listeners.put(callback_id,listener);
        SDKConfigure config = new SDKConfigure("MobileChannel", "0.0.1", FYMobileChannelModule.class.getName());
        SDKManager.Result configResult = new SDKManager.Result();
        configResult.sdkName = "MobileChannel";
        configResult.sdkVer = "*";
        configResult.bInitialized = true;
        // resultCode comes straight from init, so it is 0 on every path through that method.
        configResult.resultCode = init(FeiYanGlobal.getContext(),config, EnvConfigure.envArgs,listener);
        // Records the outcome under this class's name in SDKManager's InitResultHolder, next to
        // the name "MobileChannel" and version "*".
        SDKManager.InitResultHolder.updateResult(FYMobileChannelModule.class.getName(), configResult);
        return new ModuleResult(configResult.resultCode);
    }

    // region start Connect

    public ModuleResult jsmethod_startConnect_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"FYMobileChannel -> startConnect");
        // Same connect settings as init, but read directly from EnvConfigure.envArgs. Unlike
        // init_sync, the script gets back the listener id.
        MobileConnectConfig mobileConnectConfig = new MobileConnectConfig();
        mobileConnectConfig.appkey = EnvConfigure.envArgs.get("KEY_APPKEY");
        mobileConnectConfig.securityGuardAuthcode = "114d";
        mobileConnectConfig.authServer = EnvConfigure.envArgs.get("KEY_HOST");
        mobileConnectConfig.channelHost = "";
        mobileConnectConfig.autoSelectChannelHost = false;
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        String callback_id = String.valueOf(++cbid);
        listeners.put(callback_id,listener);
        MobileChannel.getInstance().startConnect(FeiYanGlobal.getContext(),mobileConnectConfig,listener);
        // The id can later be given to unRegisterConnectListener_sync, which accepts any id stored
        // in listeners.
        return new ModuleResult(callback_id);
    }

    // endregion

    public ModuleResult jsmethod_registerConnectListener_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"registerConnectListener");
        // Defaults to 1 when the script passes no flag; any nonzero value becomes true at
        // registration, so flag=2 acts like 1 and only 0 gives false.
        int flag = moduleContext.optInt("flag",1);
        Log.i(TAG,"flag="+flag);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        String callback_id = String.valueOf(++cbid);
        listeners.put(callback_id,listener);
        MobileChannel.getInstance().registerConnectListener(flag != 0,listener);
        return new ModuleResult(callback_id);
    }

    /**
     * Returns 1 when the id was found, unregistered and removed, and 0 otherwise.
     */
    public ModuleResult jsmethod_unRegisterConnectListener_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"unRegisterConnectListener");
        String listenerId = moduleContext.optString("listenerId");
        Log.i(TAG,"listenerId="+listenerId);
        ModuleResult result ;
        // A second call with the same id returns 0, because the first call removed the entry.
        FYMobileChannelListener listener = listeners.get(listenerId);
        if(listener != null){
            MobileChannel.getInstance().unRegisterConnectListener(listener);
            listeners.remove(listenerId);
            result = new ModuleResult(1);
        } else{
            result = new ModuleResult(0);
        }
        return result;
    }

    /**
     * The listener is keyed by topic, not by a counter. Two requests on the same topic leave only
     * the later listener in the map, though each request was given its own listener object.
     */
    public ModuleResult jsmethod_asyncSendRequest_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"asyncSendRequest");
        String topic = moduleContext.optString("topic");
        JSONObject params = moduleContext.optJSONObject("params");
        Log.i(TAG,"topic="+topic+":params="+params);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        listeners.put(topic,listener);
        // The response comes back later through onSuccess or onFailure on this listener. The
        // returned value is just the topic.
        MobileChannel.getInstance().asyncSendRequest(topic,null,params,listener);
        return new ModuleResult(topic);
    }

    /**
     * Publish variant of asyncSendRequest_sync, with the same topic keying and the same response
     * callbacks.
     */
    public ModuleResult jsmethod_ayncSendPublishRequest_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"ayncSendPublishRequest");
        String topic = moduleContext.optString("topic");
        JSONObject params = moduleContext.optJSONObject("params");
        Log.i(TAG,"topic="+topic+":params="+params);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        listeners.put(topic,listener);
        MobileChannel.getInstance().ayncSendPublishRequest(topic,params,listener);
        return new ModuleResult(topic);
    }

    /**
     * The binding outcome reaches the script through this listener's callbacks. The returned id is
     * what unBindAccount_sync expects.
     */
    public ModuleResult jsmethod_bindAccount_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"bindAccount");
        String account = moduleContext.optString("account");
        Log.i(TAG,"account="+account);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        String callback_id = String.valueOf(++cbid);
        listeners.put(callback_id,listener);
        MobileChannel.getInstance().bindAccount(account,listener);
        return new ModuleResult(callback_id);
    }

    /**
     * Needs the id returned by bindAccount_sync; returns 1 when that listener was found and passed
     * to unBindAccount, else 0.
     */
    public ModuleResult jsmethod_unBindAccount_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"unBindAccount");
        String listenerId = moduleContext.optString("listenerId");
        Log.i(TAG,"listenerId="+listenerId);
        ModuleResult result ;
        FYMobileChannelListener listener = listeners.get(listenerId);
        if(listener != null){
            MobileChannel.getInstance().unBindAccount(listener);
            listeners.remove(listenerId);
            result = new ModuleResult(1);
        } else{
            result = new ModuleResult(0);
        }
        return result;
    }

    /**
     * Keyed by topic so that unSubscrbie_sync can find the listener from the topic alone.
     * Subscribing to the same topic twice keeps only the later listener in the map.
     */
    public ModuleResult jsmethod_subscrbie_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"subscrbie");
        String topic = moduleContext.optString("topic");
        Log.i(TAG,"topic="+topic);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        listeners.put(topic,listener);
        MobileChannel.getInstance().subscrbie(topic,listener);
        return new ModuleResult(topic);
    }

    /**
     * Looks up the shared map by topic, so a topic last used by asyncSendRequest_sync or
     * ayncSendPublishRequest_sync also matches and returns 1.
     */
    public ModuleResult jsmethod_unSubscrbie_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"unSubscrbie");
        String topic = moduleContext.optString("topic");
        Log.i(TAG,"topic="+topic);
        ModuleResult result ;
        FYMobileChannelListener listener = listeners.get(topic);
        if(listener != null){
            MobileChannel.getInstance().unSubscrbie(topic,listener);
            listeners.remove(topic);
            result = new ModuleResult(1);
        } else {
            result = new ModuleResult(0);
        }
        return result;
    }

    public ModuleResult jsmethod_registerDownstreamListener_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"registerDownstreamListener");
        // Any nonzero value is passed as true at registration; 0 is passed as false.
        int uiSafety = moduleContext.optInt("uiSafety");
        Log.i(TAG,"uiSafety="+uiSafety);
        FYMobileChannelListener listener = new FYMobileChannelListener(moduleContext);
        String callback_id = String.valueOf(++cbid);
        listeners.put(callback_id,listener);
        MobileChannel.getInstance().registerDownstreamListener(uiSafety != 0,listener);
        return new ModuleResult(callback_id);
    }


    public ModuleResult jsmethod_unRegisterDownstreamListener_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"unRegisterDownstreamListener");
        String listenerId = moduleContext.optString("listenerId");
        Log.i(TAG,"listenerId="+listenerId);
        ModuleResult result ;
        FYMobileChannelListener listener = listeners.get(listenerId);
        if(listener != null){
            MobileChannel.getInstance().unRegisterDownstreamListener(listener);
            listeners.remove(listenerId);
            result = new ModuleResult(1);
        } else{
            result = new ModuleResult(0);
        }
        return result;
    }

    /**
     * Returns the enum constant's name, whereas onConnectStateChange reports the same state as its
     * ordinal.
     */
    public ModuleResult jsmethod_getMobileConnectState_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"getMobileConnectState");
        MobileConnectState state = MobileChannel.getInstance().getMobileConnectState();
        return new ModuleResult(state.name());
    }

    public ModuleResult jsmethod_getClientId_sync(final UZModuleContext moduleContext){
        Log.i(TAG,"getClientId");
        String clientId = MobileChannel.getInstance().getClientId();
        return new ModuleResult(clientId);
    }

    // region Listener
    class FYMobileChannelListener implements IMobileConnectListener, IMobileRequestListener, IMobileSubscrbieListener,IMobileDownstreamListener {

        /**
         * Every callback of this listener writes its result to this context, for as long as the
         * listener lives.
         */
        private UZModuleContext moduleContext;

        public FYMobileChannelListener(UZModuleContext moduleContext){
            this.moduleContext = moduleContext;
        }

        // region IMobileConnectListener

        @Override
        public void onConnectStateChange(MobileConnectState mobileConnectState) {
            Log.i(TAG,"onConnectStateChange -> MobileConnectState="+mobileConnectState);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onConnectStateChange");
                ret.put("platform","android");
                // Sent as the ordinal, so script code depends on the declaration order of
                // MobileConnectState's constants.
                ret.put("mobileConnectState",mobileConnectState.ordinal());
                // Passing false leaves the script callback registered, so later state changes
                // reach the same handler.
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                // If building the JSON fails, the trace is printed and this event is never
                // delivered to the script.
                e.printStackTrace();
            }
        }

        // endregion

        // region IMobileRequestListener

        @Override
        public void onSuccess(String data) {
            // Shared by every request-style call that was given this listener, so the script
            // cannot tell from the payload which call succeeded, except by which handler receives
            // it.
            Log.i(TAG,"onSuccess -> data="+data);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onSuccess");
                ret.put("platform","android");
                ret.put("data",data);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(AError aError) {
            Log.i(TAG,"onFailure -> error="+aError);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onFailure");
                ret.put("platform","android");
                // This key is spelled erroCode, while onFailed uses errorCode; script handlers
                // must read each key as written.
                ret.put("erroCode",aError.getCode());
                ret.put("errorMsg",aError.getMsg());
                // Failures also go through success(), so scripts tell them apart only by the
                // listener field.
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // endregion


        // region IMobileSubscrbieListener

        @Override
        public void onFailed(String topic, AError aError) {
            Log.i(TAG,"onFailed -> data="+topic+":error="+aError);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onFailed");
                ret.put("platform","android");
                // The failed topic is sent under the same "data" key that onSuccess uses for its
                // payload.
                ret.put("data",topic);
                ret.put("errorCode",aError.getCode());
                ret.put("errorMsg",aError.getMsg());
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // endregion

        // region IMobileDownstreamListener

        @Override
        public boolean needUISafety() {
            // Reports false for every listener, whatever uiSafety value the script passed at
            // registration.
            return false;
        }

        @Override
        public void onCommand(String method, String data) {
            // Method and data are forwarded as strings with no parsing, so the script must decode
            // data itself.
            Log.i(TAG,"onCommand -> method="+method+":data="+data);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener","onCommand");
                ret.put("platform","android");
                ret.put("method",method);
                ret.put("data",data);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean shouldHandle(String topic) {
            // Returns true for any topic, so no downstream topic is filtered out at this listener.
            return true;
        }

        // endregion
    }

    // endregion

}
