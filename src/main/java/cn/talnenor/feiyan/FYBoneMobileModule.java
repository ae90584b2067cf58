/*
 * Exposes Aliyun IoT Bone and React Native container setup to a hybrid web view's scripts through
 * synchronous jsmethod_ entry points that all return at once. jsmethod_init_sync saves the
 * script's environment options in the shared EnvConfigure.envArgs map and passes that map to init,
 * which normalizes the values before initializing the container. The register methods add Bone
 * plugins to BonePluginRegistry and record a result in SDKManager.InitResultHolder. Two calls
 * finish later: routerToUrlForResult keeps its context for onActivityResult, and
 * getBundleInfoAsync hands a FYBoneMobileListener to BoneDevHelper, which answers on that script
 * context.
 */
package cn.talnenor.feiyan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.dev.BoneDevHelper;
import com.aliyun.alink.linksdk.tmp.TmpSdk;
import com.aliyun.alink.linksdk.tmp.api.TmpInitConfig;
import com.aliyun.alink.linksdk.tmp.extbone.BoneSubDeviceService;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThing;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThingDiscovery;
import com.aliyun.alink.page.rn.InitializationHelper;
import com.aliyun.alink.sdk.bone.plugins.config.BoneConfig;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont.BoneReactTextShadowNode;
import com.aliyun.iot.aep.component.router.Router;
import com.aliyun.iot.aep.sdk.connectchannel.BoneChannel;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.aliyun.iot.aep.sdk.login.plugin.BoneUserAccountPlugin;
import com.facebook.react.FrescoPackage;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FYBoneMobileModule extends UZModule {
	
	private String TAG = "FY-SDK";
	/**
	 * Holds only the latest for-result request, so a second call before the first answer replaces
	 * it. It is cleared once a result has been delivered.
	 */
	private UZModuleContext mRouterToUrlCallback = null;// Router.getInstance -> toUrl ForResult 请求回调
	/**
	 * onActivityResult compares incoming codes with this value. It goes back to 0 after a
	 * delivery.
	 */
	private int mRouterToUrlRequestCode = 0;
	/**
	 * Static, so ids keep counting across every module instance.
	 */
	private static int cbid = 0;
	/**
	 * Static, so a register call on any instance cancels the timer started by an earlier call.
	 */
	private static Timer sayHelloTimer;
	/**
	 * Keeps each listener reachable under the id that was handed back to the script.
	 */
	private Map<String, FYBoneMobileListener> listeners = new HashMap<String, FYBoneMobileListener>();

	public FYBoneMobileModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * Changes only KEY_PLUGIN_ENV in args. The env and language values are normalized locally and
	 * only passed to InitializationHelper. The method always returns 0.
	 */
	public int init(Application application,SDKConfigure sdkConfigure,Map<String, String> args)
	{
		//初始化RN
		String pluginEnv = args.get("KEY_PLUGIN_ENV");
		// An empty or missing plugin env falls back to "test", while an empty KEY_ENV below falls
		// back to "production".
		if (TextUtils.isEmpty(pluginEnv)) {
			pluginEnv = "test";
		}
		args.put("KEY_PLUGIN_ENV", pluginEnv);
		//默认线上环境
		String env = args.get("KEY_ENV");
		if (TextUtils.isEmpty(env)) {
			env = "production";
		} else {
			// Case-insensitive mapping: "pre" becomes "test" and "Test" becomes "development". Any
			// unlisted value, such as "staging", passes through unchanged.
			if("RELEASE".equalsIgnoreCase(env)) {
				env = "production";
			} else if("PRE".equalsIgnoreCase(env)) {
				env = "test";
			} else if("TEST".equalsIgnoreCase(env)) {
				env = "development";
			}
		}
		String language = args.get("KEY_LANGUAGE");
		if (TextUtils.isEmpty(language)) {
			language = "zh-CN";
		}
		InitializationHelper.initialize(application, pluginEnv, env, language);
		//注册Fresco图片加载库
		RNGlobalConfig.addBizPackage(new FrescoPackage());
		//配置iconfont字库的名称
		BoneReactTextShadowNode.setFontFamilyForIconFont("demoapp_iconfont_20180118");
		// The region is set to china on every init, after any value set earlier through
		// boneConfigSet.
		BoneConfig.set("region", "china");
		
		return 0;
	}

	/**
	 * With the defaults, env RELEASE maps to production, but pluginEnv reaches the container as
	 * RELEASE, because init only maps KEY_ENV.
	 */
	public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "init");

		String env = moduleContext.optString("env","RELEASE");
		String pluginEnv = moduleContext.optString("pluginEnv","RELEASE");
		String language = moduleContext.optString("language","zh-CN");
		Log.i(TAG, "env="+env+":pluginEnv="+pluginEnv+":language="+language);
		// These writes go into a shared static map and stay there for later callers. init may then
		// rewrite KEY_PLUGIN_ENV in the same map.
		EnvConfigure.envArgs.put("KEY_PLUGIN_ENV", pluginEnv);
		EnvConfigure.envArgs.put("KEY_ENV", env);
		EnvConfigure.envArgs.put("KEY_LANGUAGE", language);
		SDKConfigure sdkConfigure = new SDKConfigure("RNContainerComponent", "0.0.1", FYBoneMobileModule.class.getName());
		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "RNContainerComponent";
		result.sdkVer = "*";
		result.bInitialized = true;

        // The context returned by FeiYanGlobal must be the Application, or this cast throws.
        result.resultCode = init((Application)FeiYanGlobal.getContext(),sdkConfigure,EnvConfigure.envArgs);

		// Recorded under this class's name, the same key the register methods use.
		SDKManager.InitResultHolder.updateResult(FYBoneMobileModule.class.getName(), result);
		return new ModuleResult(result.resultCode);
	}

	/**
	 * Returns the Router's boolean telling whether it handled the URL.
	 */
	public ModuleResult jsmethod_routerToUrl_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "routerToUrl");
		String url = moduleContext.optString("url");

		Log.i(TAG, "url="+url);
		boolean ret = Router.getInstance().toUrl(moduleContext.getContext(), url);
		return new ModuleResult(ret);
	}
	/**
	 * The calling context must be an Activity because of the cast below. Its request code is what
	 * onActivityResult will wait for.
	 */
	public ModuleResult jsmethod_routerToUrlForResult_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "routerToUrlForResult");
		String productKey = moduleContext.optString("productKey");
		String url = moduleContext.optString("url");
		int requestCode = moduleContext.optInt("requestCode");
		Log.i(TAG, "productKey="+productKey+":url="+url+":requestCode="+requestCode);

		mRouterToUrlCallback = moduleContext;
		mRouterToUrlRequestCode = requestCode;
		Bundle b = new Bundle();
		b.putString("productKey", productKey);
		// The product key reaches the target page in the extras bundle under "productKey".
		boolean ret = Router.getInstance().toUrlForResult((Activity)(moduleContext.getContext()), url,requestCode, b);
		return new ModuleResult(ret);
	}
	/**
	 * Returns the listener id straight away. The bundle info arrives later through the listener's
	 * callbacks on the same script context.
	 */
	public ModuleResult jsmethod_getBundleInfoAsync_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "getBundleInfoAsync");
		String ip = moduleContext.optString("ip");
		Log.i(TAG, "ip="+ip);

		// Pre-increment, so the first call returns "1" and the next one "2".
		String listenerId = String.valueOf(++cbid);
		FYBoneMobileListener listener = new FYBoneMobileListener(moduleContext);
		listeners.put(listenerId, listener);
		new BoneDevHelper().getBundleInfoAsync(moduleContext.getContext(), ip, listener);
		return new ModuleResult(listenerId);
	}
	/**
	 * Always reports code 0 after adding the user account plugin.
	 */
	public ModuleResult jsmethod_boneRegisterUserAccount_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneRegisterUserAccount");
		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "UserAccount";
		result.sdkVer = "*";
		result.bInitialized = true;
		result.resultCode = 0;
		BonePluginRegistry.register("BoneUserAccount", BoneUserAccountPlugin.class);
		SDKManager.InitResultHolder.updateResult(FYBoneMobileModule.class.getName(), result);
		return new ModuleResult(result.resultCode);
	}
	/**
	 * Initializes TmpSdk before the discovery timer and the Thing plugins are set up. It always
	 * reports 0.
	 */
	public ModuleResult jsmethod_boneRegisterThing_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneRegisterThing");
		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "BoneThing";
		result.sdkVer = "*";
		result.bInitialized = true;
		result.resultCode = 0;
		
		TmpSdk.init(FeiYanGlobal.getContext(), new TmpInitConfig(0));
        // Discovery runs immediately and then every 60 s, and each scan lasts 10 s. A later call
        // replaces the timer of an earlier one.
        if (sayHelloTimer != null) {
            sayHelloTimer.cancel();
        }
        sayHelloTimer = new Timer();
        sayHelloTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //定期扫描设备
                TmpSdk.getDeviceManager().discoverDevices(null, false, 10_000L, null);
            }
        }, 0L , 60_000L);
		// All three thing-related plugins are registered, with the names scripts use to reach
		// them.
		BonePluginRegistry.register("BoneThing", BoneThing.class);
		BonePluginRegistry.register("BoneSubDeviceService", BoneSubDeviceService.class);
		BonePluginRegistry.register("BoneThingDiscovery", BoneThingDiscovery.class);
		SDKManager.InitResultHolder.updateResult(FYBoneMobileModule.class.getName(), result);
		return new ModuleResult(result.resultCode);
	}
	/**
	 * Registers the channel plugin and reports 0.
	 */
	public ModuleResult jsmethod_boneRegisterChannel_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneRegisterChannel");
		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "BoneChannel";
		result.sdkVer = "*";
		result.bInitialized = true;
		result.resultCode = 0;
		BonePluginRegistry.register("BoneChannel", BoneChannel.class);
		SDKManager.InitResultHolder.updateResult(FYBoneMobileModule.class.getName(), result);
		return new ModuleResult(result.resultCode);
	}
	/**
	 * Returns whatever BoneConfig.set returns for the key.
	 */
	public ModuleResult jsmethod_boneConfigSet_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneConfigSet");
		String key = moduleContext.optString("key");
		String value = moduleContext.optString("value");
		Log.i(TAG, "key="+key+":value="+value);
		String ret = BoneConfig.set(key, value);
		return new ModuleResult(ret);
	}
	public ModuleResult jsmethod_boneConfigGet_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneConfigGet");
		String key = moduleContext.optString("key");
		Log.i(TAG, "key="+key);
		String ret = BoneConfig.get(key);
		return new ModuleResult(ret);
	}
	/**
	 * The params object must be present, since keys() is called on it directly. Each value is
	 * turned into a string, so {"n":1} stores "1". The method always returns 1.
	 */
	public ModuleResult jsmethod_boneConfigSetAll_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneConfigSetAll");
		JSONObject params = moduleContext.optJSONObject("params");
		Log.i(TAG, "params="+params);
		
		Map<String, String> map = new HashMap<String, String>();		
		Iterator<String> iterator = params.keys();
		while(iterator.hasNext()){
			String key = iterator.next();
			map.put(key, params.optString(key));
		}
		
		BoneConfig.setAll(map);
		return new ModuleResult(1);
	}
	/**
	 * Copies the whole config into a JSON object. A key that fails to copy is printed and skipped,
	 * and the rest are still returned.
	 */
	public ModuleResult jsmethod_boneConfigGetAll_sync(UZModuleContext moduleContext) {

		Log.i(TAG, "boneConfigGetAll");
		Map<String, String> map = BoneConfig.getAll();
		
		JSONObject returnValue = new JSONObject();
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			try {
				returnValue.accumulate(key, map.get(key));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		return new ModuleResult(returnValue);
	}
	/**
	 * Acts only on RESULT_OK with the pending request code and a "result" string extra. A
	 * cancelled result or unparsable text leaves the callback waiting.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == mRouterToUrlRequestCode) {
				String result = data == null ? null : data.getStringExtra("result");
				if(result != null && mRouterToUrlCallback != null) {
					JSONObject ret;
					try {
						// The extra must be JSON object text. For example, {"a":1} becomes
						// {"a":1,"result":"{\"a\":1}"}, keeping the raw string next to the parsed
						// fields.
						ret = new JSONObject(result);
						ret.put("result", result);

						mRouterToUrlCallback.success(ret,false);

						// Clearing both fields means a repeated result with the same code is
						// ignored, unless that code is 0.
						mRouterToUrlCallback = null;
						mRouterToUrlRequestCode = 0;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * An inner, non-static class, so it uses the outer TAG and outlives the call that created it
	 * through the listeners map.
	 */
	class FYBoneMobileListener implements BoneDevHelper.OnBondBundleInfoGetListener{
		private UZModuleContext moduleContext;
		public FYBoneMobileListener(UZModuleContext moduleContext) {
			this.moduleContext = moduleContext;
		}

		/**
		 * Reports code and data to the script first, then asks BoneDevHelper for a route and opens
		 * it if there is one. Navigation still runs even if building the JSON fails.
		 */
		@Override
		public void onSuccess(BoneDevHelper.BoneBundleInfo boneBundleInfo) {
			Log.i(TAG, "onSuccess -> boneBundleInfo="+boneBundleInfo);
			JSONObject returnValue = new JSONObject();
			try {
				returnValue.put("listener", "onSuccess");
				returnValue.put("platform", "android");
				returnValue.put("code", boneBundleInfo.code);
				returnValue.put("data", boneBundleInfo.data);
				moduleContext.success(returnValue,false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			BoneDevHelper.RouterInfo routerInfo = new BoneDevHelper().handleBundleInfo(this.moduleContext.getContext(), boneBundleInfo);
			if(routerInfo != null) {
				Router.getInstance().toUrl(this.moduleContext.getContext(), routerInfo.url, routerInfo.bundle);
			}
		}
		/**
		 * Errors go back through the success callback, marked by listener "onError" and a fixed
		 * errorCode of -1. A toast then shows the message to the user.
		 */
		@Override
		public void onError(String message, Exception exception) {
			Log.i(TAG, "onError -> message="+message+"："+"exception="+exception);
			JSONObject returnValue = new JSONObject();
			try {
				returnValue.put("listener", "onError");
				returnValue.put("platform", "android");
				returnValue.put("errorLocalizedMsg", message);
				// A null exception leaves errorMsg as null, while the message still fills
				// errorLocalizedMsg.
				returnValue.put("errorMsg", exception != null ? exception.getMessage() : null);
				returnValue.put("errorCode",-1);
				moduleContext.success(returnValue,false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Toast.makeText(this.moduleContext.getContext(), message, Toast.LENGTH_SHORT).show();
			if(exception != null) {
				exception.printStackTrace();
			}
			
		}
	}
}
