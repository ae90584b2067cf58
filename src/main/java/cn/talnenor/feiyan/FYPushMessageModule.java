/*
 * Bridges script calls from a web-view host to a cloud push SDK and an IoT API client, exposing
 * synchronous methods for init, register, unregister and binding or unbinding this device's push
 * id on the user account. Each register, bindUser or unBindUser call creates a listener tied to
 * the calling script context. It stores that listener in a static map under a new numeric id and
 * returns the id string to script, or returns 0 when no push device id exists yet. The listener
 * turns every push or HTTPS callback into a JSON object whose "listener" field names the event,
 * and delivers it through that same context. The other methods read the push service from the
 * factory that init_sync initializes.
 */
package cn.talnenor.feiyan;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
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

public class FYPushMessageModule extends UZModule {

	private String TAG = "FY-SDK";
	/**
	 * Keyed by the decimal string of cbid. It is null until the first module instance is built, so
	 * the static accessors below need at least one instance to exist first or they throw
	 * NullPointerException. It is a plain HashMap with no locking.
	 */
	private static Map<String, FYPushMessageListener> listeners = null;
	/**
	 * Shared like the map, so ids stay unique across module instances.
	 */
	private static int cbid = 0;
	/**
	 * Request paths for the HTTPS calls in bindUser and unBindUser. Both calls send the same
	 * deviceType and deviceId parameters and differ only in this path.
	 */
	static final String BIND = "/uc/bindPushChannel";
	static final String UN_BIND = "/uc/unbindPushChannel";

	public FYPushMessageModule(UZWebView webView) {
		super(webView);
		// The first module instance makes the shared map; later ones keep the ids handed out before.
		if (listeners == null) {
			listeners = new HashMap<String, FYPushMessageListener>();
		}
	}

	/**
	 * Returns the live shared map rather than a copy, so changes made through it affect the
	 * lookups in unRegister.
	 */
	public static Map<String, FYPushMessageListener> getAllPushMessageListeners() {
		return listeners;
	}

	public static FYPushMessageListener getPushMessageListener(String listenerId) {
		return listeners.get(listenerId);
	}

	public static void addPushMessageListener(String listenerId, FYPushMessageListener listener) {
		listeners.put(listenerId, listener);
	}

	public static void removePushMessageListener(String listenerId) {
		listeners.remove(listenerId);
	}

	/**
	 * Initializes the push factory with the application and sets the auth code on the push
	 * service. It returns 0 on every call, which init_sync passes on as its result code.
	 */
	public int init(Application application, SDKConfigure sdkConfigure, Map<String, String> args) {
		PushServiceFactory.init(application);
		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		// 使用AuthCode形式设置
		pushService.setSecurityGuardAuthCode("114d");
		return 0;
	}

	/**
	 * Builds the SDK result record, runs init, then records the result with the SDK manager under
	 * this class's name before returning the code to script. The global context must be an
	 * Application, or the cast throws ClassCastException.
	 */
	public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {
		Log.i(TAG, "init");
		SDKConfigure sdkConfigure = new SDKConfigure("PushMessage", "0.0.1", FYPushMessageModule.class.getName());
		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "PushMessage";
		result.sdkVer = "*";
		result.bInitialized = true;
		result.resultCode = this.init((Application) FeiYanGlobal.getContext(), sdkConfigure, EnvConfigure.envArgs);
		// 使用InitResultHolder.updateResult更新初始化结果
		SDKManager.InitResultHolder.updateResult(FYPushMessageModule.class.getName(), result);
		return new ModuleResult(result.resultCode);
	}

	/**
	 * Each call gets a new id because cbid is shared with bindUser and unBindUser: a register that
	 * follows one bindUser returns "2", not "1". The same listener object is passed to the push
	 * service, so its callbacks reach this script context.
	 */
	public ModuleResult jsmethod_register_sync(UZModuleContext moduleContext) {
		Log.i(TAG, "register");
		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		FYPushMessageListener fyPushMessageListener = new FYPushMessageListener(moduleContext);
		cbid++;
		String listenerId = String.valueOf(cbid);
		listeners.put(listenerId, fyPushMessageListener);
		pushService.register(moduleContext.getContext(), fyPushMessageListener);
		return new ModuleResult(listenerId);
	}

	/**
	 * Changes only the map. It returns 1 when an entry was found and removed, and 0 for an
	 * unknown, missing or already removed id; calling twice with "1" gives 1, then 0.
	 */
	public ModuleResult jsmethod_unRegister_sync(UZModuleContext moduleContext) {
		Log.i(TAG, "unRegister");
		// optString yields an empty string when the option is absent. That never matches a stored
		// id, since ids start at "1".
		String listenerId = moduleContext.optString("listenerId");
		Log.i(TAG, "listenerId=" + listenerId);
		FYPushMessageListener listener = listeners.get(listenerId);
		ModuleResult moduleResult;
		if (listener != null) {
			listeners.remove(listenerId);
			moduleResult = new ModuleResult(1);
		} else {
			moduleResult = new ModuleResult(0);
		}
		return moduleResult;
	}

	public ModuleResult jsmethod_bindUser_sync(UZModuleContext moduleContext) {
		Log.i(TAG, "bindUser");
		// Defaults apply when the script omits these options: apiVersion "1.0.2" and authType
		// "iotAuth".
		String apiVersion = moduleContext.optString("apiVersion", "1.0.2");
		String authType = moduleContext.optString("authType", "iotAuth");
		Log.i(TAG, "apiVersion=" + apiVersion + ":authType=" + authType);

		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		String deviceId = pushService.getDeviceId();

		ModuleResult moduleResult;
		// With no push device id there is nothing to bind, so the method returns 0 without sending
		// a request or taking an id. Script can tell this case apart because a successful call
		// returns an id string instead.
		if (TextUtils.isEmpty(deviceId)) {
			moduleResult = new ModuleResult(0);
		} else {
			IoTRequestBuilder ioTRequestBuilder = new IoTRequestBuilder();
			ioTRequestBuilder.setAuthType(authType).setScheme(Scheme.HTTPS).setPath(BIND).setApiVersion(apiVersion)
					.addParam("deviceType", "ANDROID").addParam("deviceId", deviceId);
			IoTRequest ioTRequest = ioTRequestBuilder.build();
			// send takes the listener as its callback, so the server reply arrives later through
			// onResponse or onFailure, not in this method's return value.
			IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
			FYPushMessageListener fyPushMessageListener = new FYPushMessageListener(moduleContext);
			cbid++;
			String listenerId = String.valueOf(cbid);
			listeners.put(listenerId, fyPushMessageListener);
			ioTAPIClient.send(ioTRequest, fyPushMessageListener);
			moduleResult = new ModuleResult(listenerId);
		}
		return moduleResult;
	}

	/**
	 * Follows the same flow as bindUser but uses the unbind path. It also takes a fresh id, so ids
	 * from bind and unbind calls never collide.
	 */
	public ModuleResult jsmethod_unBindUser_sync(UZModuleContext moduleContext) {
		Log.i(TAG, "unBindUser");
		String apiVersion = moduleContext.optString("apiVersion", "1.0.2");
		String authType = moduleContext.optString("authType", "iotAuth");
		Log.i(TAG, "apiVersion=" + apiVersion + ":authType=" + authType);
		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		String deviceId = pushService.getDeviceId();

		ModuleResult moduleResult;
		if (TextUtils.isEmpty(deviceId)) {
			moduleResult = new ModuleResult(0);
		} else {
			IoTRequestBuilder ioTRequestBuilder = new IoTRequestBuilder();
			ioTRequestBuilder.setAuthType(authType).setScheme(Scheme.HTTPS).setPath(UN_BIND).setApiVersion(apiVersion)
					.addParam("deviceType", "ANDROID").addParam("deviceId", deviceId);
			IoTRequest ioTRequest = ioTRequestBuilder.build();
			IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
			FYPushMessageListener fyPushMessageListener = new FYPushMessageListener(moduleContext);
			cbid++;
			String listenerId = String.valueOf(cbid);
			listeners.put(listenerId, fyPushMessageListener);
			ioTAPIClient.send(ioTRequest, fyPushMessageListener);
			moduleResult = new ModuleResult(listenerId);
		}
		return moduleResult;
	}

	/**
	 * Implements both the push callback and the IoT request callback, so one class serves
	 * register, bind and unbind. Each handler logs, builds a JSON object with "listener" set to
	 * the event name and "platform" set to "android", and passes it to success on the stored
	 * context. Failures also go through success, so script must check the "listener" field. If
	 * building the JSON throws, the stack trace is printed and nothing reaches script.
	 */
	public class FYPushMessageListener implements CommonCallback, IoTCallback {

		private UZModuleContext moduleContext;

		public FYPushMessageListener(UZModuleContext moduleContext) {
			this.moduleContext = moduleContext;
		}

		/**
		 * Reports the push service's CommonCallback success, with data sent as a plain string
		 * under "data".
		 */
		@Override
		public void onSuccess(String data) {
			Log.i(TAG, "onSuccess -> data=" + data);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onSuccess");
				result.put("platform", "android");
				result.put("data", data);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(String errorCode, String errorMsg) {
			Log.i(TAG, "onFailed -> errorCode=" + errorCode + ":errorMsg=" + errorMsg);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onFailed");
				result.put("platform", "android");
				result.put("errorCode", errorCode);
				result.put("errorMsg", errorMsg);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onNotification(String title, String summary, Map<String, String> extraMap) {
			Log.i(TAG, "onNotification -> title=" + title + ":summary=" + summary + ":extraMap=" + extraMap);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onNotification");
				result.put("platform", "android");
				result.put("title", title);
				result.put("summary", summary);
				// org.json removes a key when put receives null, so a null extra map leaves
				// "extraMap" out of the result instead of setting JSON null. A non-null map
				// becomes a nested object.
				result.put("extraMap", extraMap == null ? null : new JSONObject(extraMap));
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onMessage(String messageId, String title, String content) {
			Log.i(TAG, "onMessage -> messageId=" + messageId + ":title=" + title + ":content=" + content);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onMessage");
				result.put("platform", "android");
				result.put("messageId", messageId);
				result.put("title", title);
				result.put("content", content);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onNotificationOpened(String title, String summary, String extraMap) {
			Log.i(TAG, "onNotificationOpened -> title=" + title + ":summary=" + summary + ":extraMap=" + extraMap);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onNotificationOpened");
				result.put("platform", "android");
				result.put("title", title);
				result.put("summary", summary);
				// Here extraMap is already a string, so it goes out as a plain string value rather
				// than a nested object. A null string likewise drops the key.
				result.put("extraMap", extraMap);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void onNotificationClickedWithNoAction(String title, String summary, String extraMap) {
			Log.i(TAG,
					"onNotificationClickedWithNoAction -> title=" + title + ":summary=" + summary + ":extraMap=" + extraMap);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onNotificationClickedWithNoAction");
				result.put("platform", "android");
				result.put("title", title);
				result.put("summary", summary);
				result.put("extraMap", extraMap);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void onNotificationReceivedInApp(String title, String summary, Map<String, String> extraMap, int openType,
				String openActivity, String openUrl) {
			Log.i(TAG, "onNotificationReceivedInApp -> title=" + title + ":summary=" + summary + ":extraMap=" + extraMap
					+ ":openType=" + openType + ":openActivity=" + openActivity + ":openUrl=" + openUrl);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onNotificationReceivedInApp");
				result.put("platform", "android");
				result.put("title", title);
				result.put("summary", summary);
				// Converted the same way as in onNotification: a null map drops the key, and a
				// non-null map becomes a nested object.
				result.put("extraMap", extraMap == null ? null : new JSONObject(extraMap));
				result.put("openType", openType);
				result.put("openActivity", openActivity);
				result.put("openUrl", openUrl);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void onNotificationRemoved(String messageId) {
			Log.i(TAG, "onNotificationRemoved -> messageId=" + messageId);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onNotificationRemoved");
				result.put("platform", "android");
				result.put("messageId", messageId);
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(IoTRequest ioTRequest, Exception exception) {
			Log.i(TAG, "onNotificationRemoved -> ioTRequest=" + ioTRequest + ":exception=" + exception);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onFailure");
				result.put("platform", "android");
				// When getMessage returns null, put drops the errorMsg key, so script receives
				// only the listener and platform fields.
				result.put("errorMsg", exception.getMessage());
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
			Log.i(TAG, "onResponse -> messageId=" + ioTRequest + ":ioTResponse=" + ioTResponse);

			JSONObject result = new JSONObject();
			try {
				result.put("listener", "onResponse");
				result.put("platform", "android");
				// The response code, message and data are copied unchanged into dataCode, dataMsg
				// and data, with the data put as whatever object the response holds.
				result.put("dataCode", ioTResponse.getCode());
				result.put("dataMsg", ioTResponse.getMessage());
				result.put("data", ioTResponse.getData());
				moduleContext.success(result, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
