/*
 * Bridges JavaScript in a UZWebView to the TmpSdk device manager, to PanelDevice objects and to
 * the cloud push channel. jsmethod_init_sync has to run first. It initializes TmpSdk, registers
 * the Bone plugins, starts push registration and listens for login broadcasts, each of which sends
 * a push-channel bind request for the push device id. Every other jsmethod_ call reads named
 * parameters from its UZModuleContext and calls the SDK. It then either returns a value at once,
 * or returns a callback id string and sends results later through an FYPanelDeviceListener bound
 * to that call's context. Panel methods look up a shared map keyed by iotId, so panelDeviceInit
 * must have run for an iotId before any other panel method is called for it.
 */
package cn.talnenor.feiyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.aliyun.alink.linksdk.tmp.TmpSdk;
import com.aliyun.alink.linksdk.tmp.api.DeviceBasicData;
import com.aliyun.alink.linksdk.tmp.api.IDevice;
import com.aliyun.alink.linksdk.tmp.api.IDiscoveryFilter;
import com.aliyun.alink.linksdk.tmp.api.IProvision;
import com.aliyun.alink.linksdk.tmp.api.OutputParams;
import com.aliyun.alink.linksdk.tmp.api.TmpInitConfig;
import com.aliyun.alink.linksdk.tmp.config.DeviceConfig;
import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelDeviceLocalInitListener;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;
import com.aliyun.alink.linksdk.tmp.extbone.BoneSubDeviceService;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThing;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThingDiscovery;
import com.aliyun.alink.linksdk.tmp.listener.IDevListener;
import com.aliyun.alink.linksdk.tmp.utils.ErrorInfo;
import com.aliyun.alink.linksdk.tmp.utils.TmpEnum;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one UZWebView, and its listener and panel-device maps belong to that
 * instance alone. cbid and loginReceiver are static, so every instance of the module shares them.
 */
public class FYBoneThingModule extends UZModule {

    /**
     * Log tag for every log line in this class except the two in the bind request callbacks, which
     * use their own tag.
     */
    private String TAG = "FY-SDK";

    /**
     * Path of the push-channel bind request that request() sends when a login broadcast arrives
     * while the user is logged in.
     */
    static final String BIND = "/uc/bindPushChannel";
    static final String UN_BIND = "/uc/unbindPushChannel";
    /**
     * Callback id counter shared by all module instances. It is pre-incremented before use, so the
     * first asynchronous call after the class loads returns "1", the next "2", and so on,
     * whichever jsmethod_ made the call.
     */
    private static int cbid =0;
    /** The login broadcast receiver of the latest init. */
    private static BroadcastReceiver loginReceiver;
    /**
     * Holds each listener created for an asynchronous JS call, keyed by the cbId string that the
     * call returned to JavaScript.
     */
    private Map<String, FYPanelDeviceListener> listeners = new HashMap<String, FYPanelDeviceListener>();
    /**
     * One PanelDevice per iotId. Only panelDeviceInit adds entries, and every other panel method
     * reads its device from here by the iotId parameter.
     */
    private Map<String, PanelDevice> mPanelDevices = new HashMap<String, PanelDevice>();

    public FYBoneThingModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Returns 0 on every path, and jsmethod_init_sync reports that value as the result code. Push
     * registration finishes asynchronously. If the push device id is still empty when a login
     * broadcast arrives, request() sends nothing for that broadcast.
     */
    public int init(Context application) {
        // The device-manager calls in the jsmethod_ methods go through TmpSdk, so this
        // initialization has to happen before any of them is used.
        TmpSdk.init(application, new TmpInitConfig(2));
        // Registers the three Bone plugin classes under their simple class names, so the JS bridge
        // can look them up by those names.
        BonePluginRegistry.register("BoneThing", BoneThing.class);
        BonePluginRegistry.register("BoneSubDeviceService",
                BoneSubDeviceService.class);
        BonePluginRegistry.register("BoneThingDiscovery",
                BoneThingDiscovery.class);
        // PushServiceFactory must be initialized with the application context before
        // getCloudPushService can return the service used on the next line.
        PushServiceFactory.init(application);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setSecurityGuardAuthCode("YOUR_SECURITY_GUARD_AUTH_CODE");
        pushService.register(application, new CommonCallback() {

            @Override
            public void onSuccess(String response) {
                // After registration succeeds, the push device id is stored under KEY_DEVICE_ID.
                // request() does not read this stored copy; it asks the push service for the id
                // again each time.
                Log.d(TAG, "init cloudchannel success");
                String deviceId = PushServiceFactory.getCloudPushService()
                        .getDeviceId();
                EnvConfigure.putEnvArg("KEY_DEVICE_ID", deviceId);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // A failed registration is only logged. init still returns 0, so the JavaScript
                // caller of init_sync cannot see the failure.
                Log.d(TAG, "init cloudchannel failed -- errorcode:"
                        + errorCode + " -- errorMessage:" + errorMessage);
            }
        });

        // Only the LoginStatusChange action is matched, so the receiver below reacts to nothing
        // else sent through the local broadcast manager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aliyun.iot.sdk.LoginStatusChange");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);
        // A later init replaces the receiver of an earlier one, so one login broadcast triggers
        // one bind request. The broadcast carries no state of its own, so the current login state
        // decides whether anything is sent; logging out sends nothing from here.
        if (loginReceiver != null) {
            localBroadcastManager.unregisterReceiver(loginReceiver);
        }
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state is checked when the broadcast arrives rather than read from the
                // intent. A broadcast received while logged out does nothing here.
                if (LoginBusiness.isLogin()) {
                    request(BIND);
                }
            }

        };
        localBroadcastManager.registerReceiver(loginReceiver, intentFilter);
        return 0;
    }

    /**
     * Sends an authenticated HTTPS cloud API call that ties this app's push device id to the given
     * path's operation. It is fire-and-forget: both callbacks only log, and nothing is returned to
     * JavaScript.
     */
    void request(String path) {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        String deviceId = pushService.getDeviceId();
        // With a null or empty push device id, the method returns without sending anything and
        // without logging.
        if (!TextUtils.isEmpty(deviceId)) {
            String apiVersion = "1.0.2";

            // The request carries two parameters, deviceType fixed to ANDROID and the push device
            // id, and uses iotAuth authentication over HTTPS with the fixed API version above.
            IoTRequestBuilder builder = new IoTRequestBuilder()
                    .setAuthType("iotAuth").setScheme(Scheme.HTTPS)
                    .setPath(path).setApiVersion(apiVersion)
                    .addParam("deviceType", "ANDROID")
                    .addParam("deviceId", deviceId);

            IoTRequest request = builder.build();
            IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
            // send works asynchronously. This method returns before either callback runs, and a
            // failure only prints the stack trace and logs.
            ioTAPIClient.send(request, new IoTCallback() {
                @Override
                public void onFailure(IoTRequest ioTRequest, Exception e) {
                    e.printStackTrace();
                    Log.d("Bind --->>>", "Failure");
                }

                @Override
                public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                    Log.d("Bind --->>>", "Success");
                }
            });
        }
    }

    /**
     * Synchronous entry point that JavaScript calls once before any other method, because it runs
     * init with the context from FeiYanGlobal.
     */
    public ModuleResult jsmethod_init_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "init");
        SDKManager.Result result = new SDKManager.Result();
        result.sdkName = "BoneThing";
        result.sdkVer = "*";
        // bInitialized is set to true before init runs, and init never reports failure, so the
        // stored result always reads as initialized with code 0.
        result.bInitialized = true;
        result.resultCode = init(FeiYanGlobal.getContext());
        // 通过SDKManager.InitResultHolder类保存初始化的结果，方便用来错误追踪
        SDKManager.InitResultHolder.updateResult(FYBoneThingModule.class.getName(), result);
        return new ModuleResult(result.resultCode);
    }

    /**
     * 发现本地设备
     *
     * @param tag              过滤标签 发现设备的过滤参数
     * @param clearCache       clearCache是否需要清除上次的发现缓存 1=清除 其他=不清除
     * @param timeOutInMilSec  timeOutInMilSec 超时时间单位是毫秒
     * @return ModuleResult
     */
    public ModuleResult jsmethod_discoverDevices_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "discoverDevices");
        String tag = moduleContext.optString("tag");
        int clearCache = moduleContext.optInt("clearCache");
        long timeOutInMilSec = moduleContext.optLong("timeOutInMilSec");
        Log.i(TAG, "tag=" + tag + ":clearCache=" + clearCache + ":timeOutInMilSec=" + timeOutInMilSec);
        // The id is built and the listener stored before discovery starts, so results that arrive
        // early still have a listener. JavaScript gets only this id back; discovered devices reach
        // the callback of this moduleContext.
        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // Only clearCache 1 clears the previous discovery cache. For example, 0, 2 or a missing
        // value all map to false. The listener is passed as the discovery callback.
        TmpSdk.getDeviceManager().discoverDevices(tag, clearCache == 1, timeOutInMilSec, listener);
        return new ModuleResult(cbId);
    }

    /**
     * 添加带iotID的本地设备信息，返回设备的devId
     *
     * 参数: modelType, productKey, deviceName, desc, addr, deviceModelJson, iotId, port, isLocal(1=本地设备)
     */
    public ModuleResult jsmethod_addDeviceBasicData_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "addDeviceBasicData");
        String modelType = moduleContext.optString("modelType");
        String productKey = moduleContext.optString("productKey");
        String deviceName = moduleContext.optString("deviceName");
        String desc = moduleContext.optString("desc");
        String addr = moduleContext.optString("addr");
        String deviceModelJson = moduleContext.optString("deviceModelJson");
        String iotId = moduleContext.optString("iotId");
        // port and isLocal are read as ints. isLocal becomes a boolean below, true only when it
        // equals exactly 1.
        int port = moduleContext.optInt("port");
        int isLocal = moduleContext.optInt("isLocal");
        Log.i(TAG, "modelType=" + modelType + ":productKey=" + productKey + ":deviceName=" + deviceName + ":desc=" + desc
                + ":addr=" + addr + ":deviceModelJson=" + deviceModelJson + ":iotId=" + iotId + ":port=" + port + ":isLocal=" + isLocal);
        DeviceBasicData deviceBasicData = new DeviceBasicData();
        deviceBasicData.setModelType(modelType);
        deviceBasicData.setProductKey(productKey);
        deviceBasicData.setDeviceName(deviceName);
        deviceBasicData.setDesc(desc);
        deviceBasicData.setAddr(addr);
        deviceBasicData.setDeviceModelJson(deviceModelJson);
        deviceBasicData.setPort(port);
        deviceBasicData.setIotId(iotId);
        deviceBasicData.setLocal(isLocal == 1);
        // The variable is replaced with the object returned by the device manager, so the devId
        // sent back comes from the SDK's record rather than from the locally built object, which
        // never set one.
        deviceBasicData = TmpSdk.getDeviceManager().addDeviceBasicData(deviceBasicData);
        return new ModuleResult(deviceBasicData.getDevId());
    }

    /**
     * 将iotId保存到devId对应的设备基础信息中
     * @param id devId
     * @param iotId 设备的iotId
     */
    public ModuleResult jsmethod_addDevIotId_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "addDevIotId");
        String id = moduleContext.optString("id");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "id=" + id + ":iotId=" + iotId);
        TmpSdk.getDeviceManager().addDevIotId(id, iotId);
        // Returns the constant 1 whether or not the id was known. Here and in the other void-style
        // methods, 1 means only that the call was made.
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_clearAccessTokenCache_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "clearAccessTokenCache");
        TmpSdk.getDeviceManager().clearAccessTokenCache();
        return new ModuleResult(1);
    }

    /**
     * 清空本地设备缓存列表,临时清空本地发现的设备基础信息列表
     *
     * @return ModuleResult
     */
    public ModuleResult jsmethod_clearBasicDataList_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "clearBasicDataList");
        TmpSdk.getDeviceManager().clearBasicDataList();
        return new ModuleResult(1);
    }

    /**
     * 根据设备基础信息创建设备，返回设备的devId
     *
     * deviceType: 1=CLIENT 2=PROVISION 3=PROVISION_RECEIVER 4=SERVER，其他值按CLIENT处理
     */
    public ModuleResult jsmethod_createDevice_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "createDevice");
        String modelType = moduleContext.optString("modelType");
        String productKey = moduleContext.optString("productKey");
        String deviceName = moduleContext.optString("deviceName");
        String desc = moduleContext.optString("desc");
        String addr = moduleContext.optString("addr");
        String deviceModelJson = moduleContext.optString("deviceModelJson");
        String iotId = moduleContext.optString("iotId");
        int port = moduleContext.optInt("port");
        int isLocal = moduleContext.optInt("isLocal");
        // deviceType is mapped by the switch below. An absent value (read as 0) or any value
        // outside 1 to 4 falls through to CLIENT.
        int deviceType = moduleContext.optInt("deviceType");
        Log.i(TAG, "modelType=" + modelType + ":productKey=" + productKey + ":deviceName=" + deviceName + ":desc=" + desc
                + ":deviceType=" + deviceType + ":addr=" + addr + ":deviceModelJson=" + deviceModelJson + ":iotId=" + iotId + ":port=" + port + ":isLocal=" + isLocal);
        DeviceBasicData deviceBasicData = new DeviceBasicData();
        deviceBasicData.setModelType(modelType);
        deviceBasicData.setProductKey(productKey);
        deviceBasicData.setDeviceName(deviceName);
        deviceBasicData.setDesc(desc);
        deviceBasicData.setAddr(addr);
        deviceBasicData.setDeviceModelJson(deviceModelJson);
        deviceBasicData.setPort(port);
        deviceBasicData.setIotId(iotId);
        deviceBasicData.setLocal(isLocal == 1);
        DeviceConfig deviceConfig = new DeviceConfig();
        switch (deviceType) {
            case 1:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.CLIENT);
                break;
            case 2:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.PROVISION);
                break;
            case 3:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.PROVISION_RECEIVER);
                break;
            case 4:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.SERVER);
                break;
            default:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.CLIENT);
                break;
        }
        deviceConfig.setBasicData(deviceBasicData);
        // The JavaScript caller gets back only the devId of the created device. The IDevice object
        // itself is not kept anywhere in this class.
        IDevice device = TmpSdk.getDeviceManager().createDevice(deviceConfig);
        return new ModuleResult(device.getDevId());
    }

    /**
     * 通过设备信息创建配网通道（Provision server）
     */
    public ModuleResult jsmethod_createProvision_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "createProvision");
        String modelType = moduleContext.optString("modelType");
        String productKey = moduleContext.optString("productKey");
        String deviceName = moduleContext.optString("deviceName");
        String desc = moduleContext.optString("desc");
        String addr = moduleContext.optString("addr");
        String deviceModelJson = moduleContext.optString("deviceModelJson");
        String iotId = moduleContext.optString("iotId");
        int port = moduleContext.optInt("port");
        int isLocal = moduleContext.optInt("isLocal");
        // The basic data and device-type mapping are built exactly as in createDevice. For
        // example, deviceType 5 still yields a CLIENT configuration.
        int deviceType = moduleContext.optInt("deviceType");
        Log.i(TAG, "modelType=" + modelType + ":productKey=" + productKey + ":deviceName=" + deviceName + ":desc=" + desc
                + ":deviceType=" + deviceType + ":addr=" + addr + ":deviceModelJson=" + deviceModelJson + ":iotId=" + iotId + ":port=" + port + ":isLocal=" + isLocal);
        DeviceBasicData deviceBasicData = new DeviceBasicData();
        deviceBasicData.setModelType(modelType);
        deviceBasicData.setProductKey(productKey);
        deviceBasicData.setDeviceName(deviceName);
        deviceBasicData.setDesc(desc);
        deviceBasicData.setAddr(addr);
        deviceBasicData.setDeviceModelJson(deviceModelJson);
        deviceBasicData.setPort(port);
        deviceBasicData.setIotId(iotId);
        deviceBasicData.setLocal(isLocal == 1);
        DeviceConfig deviceConfig = new DeviceConfig();
        switch (deviceType) {
            case 1:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.CLIENT);
                break;
            case 2:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.PROVISION);
                break;
            case 3:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.PROVISION_RECEIVER);
                break;
            case 4:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.SERVER);
                break;
            default:
                deviceConfig.setDeviceType(DeviceConfig.DeviceType.CLIENT);
                break;
        }
        deviceConfig.setBasicData(deviceBasicData);
        IProvision provision = TmpSdk.getDeviceManager().createProvision(deviceConfig);
        // Returns the provision object's toString text, not an id. JavaScript cannot use this
        // value to look the provision up again through this module.
        return new ModuleResult(provision.toString());
    }

    public ModuleResult jsmethod_getAllDeviceDataList_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getAllDeviceDataList");
        // A null list from the device manager leaves the array empty, so JavaScript receives []
        // rather than null.
        List<DeviceBasicData> deviceDataList = TmpSdk.getDeviceManager().getAllDeviceDataList();
        JSONArray jsonArray = new JSONArray();
        if (deviceDataList != null) {
            for (DeviceBasicData deviceBasicData : deviceDataList) {
                // Each entry has its own try block. An entry whose conversion throws is left out
                // and the loop goes on with the rest, so the array may be shorter than the device
                // list.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("modelType", deviceBasicData.getModelType());
                    jsonObject.put("productKey", deviceBasicData.getProductKey());
                    jsonObject.put("deviceName", deviceBasicData.getDeviceName());
                    jsonObject.put("desc", deviceBasicData.getDesc());
                    jsonObject.put("addr", deviceBasicData.getAddr());
                    jsonObject.put("deviceModelJson", deviceBasicData.getDeviceModelJson());
                    jsonObject.put("iotId", deviceBasicData.getIotId());
                    jsonObject.put("port", deviceBasicData.getPort());
                    // isLocal goes out as a JSON boolean, unlike the 1-or-other integer that the
                    // add and create methods accept as input.
                    jsonObject.put("isLocal", deviceBasicData.isLocal());
                    jsonObject.put("devId", deviceBasicData.getDevId());
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new ModuleResult(jsonArray);
    }

    /**
     * 通过deviceId获取设备的基础信息
     */
    public ModuleResult jsmethod_getDeviceBasicData_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getDeviceBasicData");
        String id = moduleContext.optString("id");
        Log.i(TAG, "id=" + id);
        // An unknown id, which gives null, returns an empty JSON object {}, not an error.
        // JavaScript has to check for missing fields to notice.
        DeviceBasicData deviceBasicData = TmpSdk.getDeviceManager().getDeviceBasicData(id);
        JSONObject jsonObject = new JSONObject();
        if (deviceBasicData != null) {
            try {
                jsonObject.put("modelType", deviceBasicData.getModelType());
                jsonObject.put("productKey", deviceBasicData.getProductKey());
                jsonObject.put("deviceName", deviceBasicData.getDeviceName());
                jsonObject.put("desc", deviceBasicData.getDesc());
                jsonObject.put("addr", deviceBasicData.getAddr());
                jsonObject.put("deviceModelJson", deviceBasicData.getDeviceModelJson());
                jsonObject.put("iotId", deviceBasicData.getIotId());
                jsonObject.put("port", deviceBasicData.getPort());
                jsonObject.put("isLocal", deviceBasicData.isLocal());
                jsonObject.put("devId", deviceBasicData.getDevId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ModuleResult(jsonObject);
    }

    /**
     * 获取devId对应的iotId
     */
    public ModuleResult jsmethod_getDevIotId_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getDevIotId");
        String id = moduleContext.optString("id");
        Log.i(TAG, "id=" + id);
        // The iotId string is returned exactly as the device manager gives it, including null for
        // an unknown devId.
        String ret = TmpSdk.getDeviceManager().getDevIotId(id);
        return new ModuleResult(ret);
    }

    /**
     * 获取本地已认证的设备列表
     */
    public ModuleResult jsmethod_getLocalAuthedDeviceDataList_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "getLocalAuthedDeviceDataList");
        // The device manager already returns a JSONArray, so it is passed to JavaScript without
        // conversion.
        JSONArray jsonArray = TmpSdk.getDeviceManager().getLocalAuthedDeviceDataList();
        return new ModuleResult(jsonArray);
    }

    public ModuleResult jsmethod_isDeviceDetailCache_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "isDeviceDetailCache");
        String id = moduleContext.optString("id");
        Log.i(TAG, "id=" + id);
        boolean ret = TmpSdk.getDeviceManager().isDeviceDetailCache(id);
        // The boolean answer is turned into 1 for true and 0 for false, the same convention
        // saveDeviceDetailInfo and panelDeviceIsInit use.
        return new ModuleResult(ret ? 1 : 0);
    }

    /**
     * 删除设备
     */
    public ModuleResult jsmethod_removeDevice_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "removeDevice");
        String id = moduleContext.optString("id");
        Log.i(TAG, "id=" + id);
        TmpSdk.getDeviceManager().removeDevice(id);
        return new ModuleResult(1);
    }

    /**
     * 以deviceId为key值删除设备基础信息，返回被删除的基础信息
     */
    public ModuleResult jsmethod_removeDeviceBasicData_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "removeDeviceBasicData");
        String id = moduleContext.optString("id");
        Log.i(TAG, "id=" + id);
        // The removed record is serialized with the same ten fields as getDeviceBasicData. If
        // nothing was removed for the id, the result is {}.
        DeviceBasicData deviceBasicData = TmpSdk.getDeviceManager().removeDeviceBasicData(id);
        JSONObject jsonObject = new JSONObject();
        if (deviceBasicData != null) {
            try {
                jsonObject.put("modelType", deviceBasicData.getModelType());
                jsonObject.put("productKey", deviceBasicData.getProductKey());
                jsonObject.put("deviceName", deviceBasicData.getDeviceName());
                jsonObject.put("desc", deviceBasicData.getDesc());
                jsonObject.put("addr", deviceBasicData.getAddr());
                jsonObject.put("deviceModelJson", deviceBasicData.getDeviceModelJson());
                jsonObject.put("iotId", deviceBasicData.getIotId());
                jsonObject.put("port", deviceBasicData.getPort());
                jsonObject.put("isLocal", deviceBasicData.isLocal());
                jsonObject.put("devId", deviceBasicData.getDevId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ModuleResult(jsonObject);
    }

    public ModuleResult jsmethod_saveDeviceDetailInfo_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "saveDeviceDetailInfo");
        String id = moduleContext.optString("id");
        String data = moduleContext.optString("data");
        Log.i(TAG, "id=" + id + ":data=" + data);
        // data is passed through as the raw string from JavaScript. 1 means the device manager
        // reported success, 0 anything else.
        boolean ret = TmpSdk.getDeviceManager().saveDeviceDetailInfo(id, data);
        return new ModuleResult(ret ? 1 : 0);
    }

    /**
     * 停止本地设备发现
     */
    public ModuleResult jsmethod_stopDiscoverDevices_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "stopDiscoverDevices");
        // Stops discovery for the device manager as a whole. It takes no cbId, and listeners
        // stored by earlier discoverDevices calls stay in the listeners map.
        TmpSdk.getDeviceManager().stopDiscoverDevices();
        return new ModuleResult(1);
    }

    /**
     * 以oldPk和oldDn为主键，更新设备的productKey和deviceName
     */
    public ModuleResult jsmethod_updateDeviceInfo_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "updateDeviceInfo");
        String oldPk = moduleContext.optString("oldPk");
        String oldDn = moduleContext.optString("oldDn");
        // The new product key is read from the parameter named produceKey, so JavaScript must send
        // it under that exact name or an empty value is used.
        String produceKey = moduleContext.optString("produceKey");
        String deviceName = moduleContext.optString("deviceName");
        Log.i(TAG, "oldPk=" + oldPk + ":oldDn=" + oldDn + ":produceKey=" + produceKey + ":deviceName=" + deviceName);
        TmpSdk.getDeviceManager().updateDeviceInfo(oldPk, oldDn, produceKey, deviceName);
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_panelDeviceInit_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceInit");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        // A new PanelDevice is built on every call. A second init for the same iotId replaces the
        // map entry and uninits the earlier instance.
        PanelDevice panelDevice = new PanelDevice(iotId);
        PanelDevice earlier = mPanelDevices.put(iotId, panelDevice);
        if (earlier != null) {
            earlier.uninit();
        }

        // A new cbId and listener are made per init call. The same listener object is passed twice
        // because it implements both callback interfaces that PanelDevice.init expects.
        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        panelDevice.init(moduleContext.getContext(), listener, listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceGetProperties_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceGetProperties");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        // The device comes only from mPanelDevices. panelDeviceInit must have stored one for this
        // iotId first, or this call fails when it dereferences the missing entry.
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // Properties come back asynchronously through the listener's onComplete. The cbId returned
        // here lets JavaScript tell this request apart from others on the same device.
        panelDevice.getProperties(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceSetProperties_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceSetProperties");
        String iotId = moduleContext.optString("iotId");
        // params is forwarded as the raw string from JavaScript. Its content is not parsed or
        // checked here, so the SDK alone decides whether it is valid.
        String params = moduleContext.optString("params");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        panelDevice.setProperties(params, listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceUnInit_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceUnInit");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);
        // uninit runs synchronously and the entry stays in mPanelDevices, so panelDeviceIsInit can
        // still find the device and report its state afterwards.
        panelDevice.uninit();
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_panelDeviceIsInit_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceIsInit");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);
        // Like the other panel methods, this needs an entry for the iotId. It answers 1 when the
        // device reports initialized and 0 otherwise.
        boolean ret = panelDevice.isInit();
        return new ModuleResult(ret ? 1 : 0);
    }

    public ModuleResult jsmethod_panelDeviceGetLastEvent_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceGetLastEvent");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // The last event arrives later through the listener registered under the returned cbId,
        // not as this method's return value.
        panelDevice.getLastEvent(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceGetLocalConnectionState_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceGetLocalConnectionState");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // The connection state is reported asynchronously to this call's own listener, separate
        // from the listener given at panelDeviceInit.
        panelDevice.getLocalConnectionState(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceGetStatus_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceGetStatus");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // Each status request gets its own cbId and listener, so repeated calls for one iotId each
        // answer their own JavaScript callback.
        panelDevice.getStatus(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceGetTsl_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceGetTsl");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // The TSL data reaches JavaScript inside onComplete's data field, which the listener
        // parses as a JSON object string.
        panelDevice.getTsl(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceInvokeService_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceInvokeService");
        String iotId = moduleContext.optString("iotId");
        String params = moduleContext.optString("params");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // As with setProperties, params goes to the SDK unparsed and the service result comes back
        // through this call's listener.
        panelDevice.invokeService(params, listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceSubAllEvents_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceSubAllEvents");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        Log.i(TAG, "panelDevice=" + panelDevice + "，listener=" + listener);
        // The listener is passed both as the completion callback and as the event callback. Later
        // onNotify pushes for this device therefore go to the JavaScript callback of this
        // subscribe call.
        panelDevice.subAllEvents(listener, listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceStartLocalConnect_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceStartLocalConnect");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // Starting the local connection reports its outcome asynchronously through the new
        // listener. The cbId identifies which request it answers.
        panelDevice.startLocalConnect(listener);
        return new ModuleResult(cbId);
    }

    public ModuleResult jsmethod_panelDeviceStopLocalConnect_sync(UZModuleContext moduleContext) {
        Log.i(TAG, "panelDeviceStopLocalConnect");
        String iotId = moduleContext.optString("iotId");
        Log.i(TAG, "iotId=" + iotId);
        PanelDevice panelDevice = mPanelDevices.get(iotId);

        String cbId = String.valueOf(++cbid);
        FYPanelDeviceListener listener = new FYPanelDeviceListener(moduleContext);
        listeners.put(cbId, listener);
        // Stopping uses its own listener and cbId rather than the one given when the local
        // connection was started.
        panelDevice.stopLocalConnect(listener);
        return new ModuleResult(cbId);
    }

    /**
     * One object implements five SDK callback interfaces, so a single instance can serve as
     * discovery callback, discovery filter, panel callback, event callback and local-init
     * listener. Every callback turns its arguments into a JSON object whose listener field names
     * the callback and whose platform field is android, then sends it to the stored module
     * context.
     */
    class FYPanelDeviceListener implements IDevListener, IDiscoveryFilter, IPanelCallback, IPanelEventCallback, IPanelDeviceLocalInitListener {
        /**
         * The JavaScript callback context of the jsmethod_ call that created this listener. All
         * events from this listener go back to that one call.
         */
        private UZModuleContext moduleContext;

        public FYPanelDeviceListener(UZModuleContext moduleContext) {
            this.moduleContext = moduleContext;
        }

        @Override
        public void onSuccess(Object tag, OutputParams outputParams) {
            Log.i(TAG, "onSuccess -> tag=" + tag + ":returnValue=" + outputParams);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("listener", "onSuccess");
                jsonObject.put("platform", "android");
                jsonObject.put("tag", tag);
                // returnValue is a JSON string, not a nested object. It is empty when outputParams
                // is null, so JavaScript has to parse it itself.
                String returnValue = "";
                if (outputParams != null){
                    returnValue = outputParams.toJson();
                }
                jsonObject.put("returnValue", returnValue);
                moduleContext.success(jsonObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * @param tag 调用请求时的所携带的tag
         * @param errorInfo 错误信息
         */
        @Override
        public void onFail(Object tag, ErrorInfo errorInfo) {
            Log.i(TAG, "onFail -> tag=" + tag + ":errorInfo=" + errorInfo);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("listener", "onFail");
                jsonObject.put("platform", "android");
                jsonObject.put("tag", tag);
                // The error code and message are copied from errorInfo, which has to be non-null
                // here. The failure is still delivered through success, with listener set to
                // onFail.
                jsonObject.put("errorCode", errorInfo.getErrorCode());
                jsonObject.put("errorMsg", errorInfo.getErrorMsg());
                moduleContext.success(jsonObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 不过滤任何发现的设备
         */
        @Override
        public boolean doFilter(DeviceBasicData deviceBasicData) {
            // Returning false here means the filter discards no device, so every found device is
            // reported.
            return false;
        }

        /**
         * 执行完成
         *
         * @param isSuccess 成功了还是失败了
         * @param data      JSON字符串
         */
        @Override
        public void onComplete(boolean isSuccess, Object data) {
            Log.i(TAG, "onComplete -> isSuccess=" + isSuccess + ":data=" + data);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("listener", "onComplete");
                jsonObject.put("platform", "android");
                jsonObject.put("isSuccess", isSuccess);
                // data must be a String holding a JSON object. If null, an empty object {} is
                // sent. If parsing throws JSONException, the catch only prints the trace and
                // JavaScript receives nothing for this completion.
                jsonObject.put("data", data == null ? new JSONObject() : new JSONObject((String) data));
                moduleContext.success(jsonObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 推送
         *
         * @param iotId 设备iotId
         * @param topic 推送的topic
         * @param data  JSON字符串
         */
        @Override
        public void onNotify(String iotId, String topic, Object data) {
            Log.i(TAG, "onNotify -> iotId=" + iotId + ":topic=" + topic + ":data=" + data);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("listener", "onNotify");
                jsonObject.put("platform", "android");
                jsonObject.put("iotId", iotId);
                jsonObject.put("topic", topic);
                // The same parsing rule applies as in onComplete. A topic whose data is not JSON
                // object text is dropped after the stack trace is printed.
                jsonObject.put("data", data == null ? new JSONObject() : new JSONObject((String) data));
                moduleContext.success(jsonObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 状态变更
         *
         * @param iotId       设备iotId
         * @param deviceState 状态
         */
        @Override
        public void onDevStateChange(String iotId, TmpEnum.DeviceState deviceState) {
            Log.i(TAG, "onDevStateChange -> iotId=" + iotId + ":deviceState=" + deviceState);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("listener", "onDevStateChange");
                jsonObject.put("platform", "android");
                jsonObject.put("iotId", iotId);
                // The state is sent as its enum ordinal, its position in TmpEnum.DeviceState,
                // rather than its name. JavaScript has to map the numbers in that same declaration
                // order.
                jsonObject.put("deviceState", deviceState.ordinal());
                moduleContext.success(jsonObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
