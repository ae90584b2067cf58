/*
 * Exposes an Android IoT provisioning SDK (LocalDeviceMgr, AddDeviceBiz, HotspotHelper) to
 * JavaScript as synchronous jsmethod_* calls on a UZModule. Calls that finish at once return their
 * value directly, usually a constant 1 or a converted SDK value. Asynchronous calls (discovery,
 * token lookup, adding a device) create an FYLocalDeviceMgrListener bound to the caller's context,
 * store it in the listeners map under a fresh callback id from the shared counter, and return that
 * id. The SDK then reports each event to the listener, which turns it into a JSON object tagged
 * with a "listener" event name and sends it back through the same context. setDevice,
 * setAliProvisionMode and toggleProvision only pass parameters to the AddDeviceBiz singleton.
 */
package cn.talnenor.feiyan;

import android.util.Log;

import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceState;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus;
import com.aliyun.alink.business.devicecenter.api.discovery.IDiscoveryListener;
import com.aliyun.alink.business.devicecenter.api.discovery.IOnDeviceTokenGetListener;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.extbone.BoneAddDeviceBiz;
import com.aliyun.alink.business.devicecenter.extbone.BoneHotspotHelper;
import com.aliyun.alink.business.devicecenter.extbone.BoneLocalDeviceMgr;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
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

public class FYDeviceCenterModule extends UZModule {

    /**
     * The counter is static, so every instance of this module draws from it. It is
     * pre-incremented, so the first id handed out is "1", and startDiscovery, getDeviceToken and
     * startAddDevice all share one sequence of ids.
     */
    private static int cbid = 0;
    // 默认log TAG
    private String TAG = "FY-SDK";

    /**
     * Maps each callback id string, as returned to JavaScript, to the listener created for that
     * call. Keeping the entry holds a reference to the listener and to its UZModuleContext.
     */
    private Map<String, FYLocalDeviceMgrListener> listeners = new HashMap<String, FYLocalDeviceMgrListener>();

    public FYDeviceCenterModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Registers the three Bone bridge classes under their own simple names. It always returns 0,
     * and jsmethod_init_sync uses that value as its result code.
     */
    public int init() {
        BonePluginRegistry.register("BoneAddDeviceBiz", BoneAddDeviceBiz.class);
        BonePluginRegistry.register("BoneLocalDeviceMgr", BoneLocalDeviceMgr.class);
        BonePluginRegistry.register("BoneHotspotHelper", BoneHotspotHelper.class);
        return 0;
    }

    /**
     * Records an SDKManager.Result for this class's name, marked initialized, with "*" as the
     * version and the code from init(). JavaScript receives that same code, so a successful call
     * always yields 0.
     */
    public ModuleResult jsmethod_init_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "init");
        SDKManager.Result result = new SDKManager.Result();
        result.sdkName = "DeviceCenter";
        result.sdkVer = "*";
        result.bInitialized = true;
        result.resultCode = init();
        SDKManager.InitResultHolder.updateResult(FYDeviceCenterModule.class.getName(), result);
        return new ModuleResult(result.resultCode);
    }

    /*******************************************************
     ** 		device bind
     ********************************************************/

    public ModuleResult jsmethod_startDiscovery_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "startDiscovery");
        // The id is made and stored before discovery starts, so the returned string already names
        // a stored listener when the SDK can first call it back.
        String cbidStr = String.valueOf(++cbid);
        FYLocalDeviceMgrListener mgrListener = new FYLocalDeviceMgrListener(uzModuleContext);
        listeners.put(cbidStr, mgrListener);
        // Found devices are not returned here. They arrive later through onLocalDeviceFound and
        // onEnrolleeDeviceFound on the listener, which push them to JavaScript through the calling
        // context.
        LocalDeviceMgr.getInstance().startDiscovery(uzModuleContext.getContext(), mgrListener);
        return new ModuleResult(cbidStr);
    }

    public ModuleResult jsmethod_stopDiscovery_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "stopDiscovery");
        // Stops discovery on the singleton without looking at any callback id, so it ends
        // discovery no matter which startDiscovery call began it. The return value is always 1.
        LocalDeviceMgr.getInstance().stopDiscovery();
        return new ModuleResult(1);
    }

    public ModuleResult jsmethod_getLanDevices_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getLanDevices");
        // Takes a snapshot of the devices the SDK currently knows on the LAN. A null list yields
        // an empty JSON array, not null.
        List<DeviceInfo> deviceInfos = LocalDeviceMgr.getInstance().getLanDevices();
        JSONArray deviceArray = new JSONArray();
        if (deviceInfos != null) {
            // The try covers the whole loop. Any exception while converting a device ends the
            // loop, and the returned array holds only the devices converted before it. For
            // example, a failure on the third of five devices returns two entries.
            try {
                for (DeviceInfo device : deviceInfos) {
                    JSONObject ret = new JSONObject();
                    ret.put("deviceName", device.deviceName);
                    ret.put("devType", device.devType);
                    ret.put("linkType", device.linkType);
                    ret.put("productId", device.productId);
                    ret.put("productKey", device.productKey);
                    ret.put("productEncryptKey", device.productEncryptKey);
                    ret.put("token", device.token);
                    ret.put("isSupportRouterAP", device.isSupportRouterAP());
                    ret.put("isValid", device.isValid());

                    // Nests the device's awssVer fields (ap, router, smartconfig, zconfig and its
                    // own isValid) under the "awssVer" key. The listener callbacks use the same
                    // layout.
                    JSONObject awssVer = new JSONObject();
                    awssVer.put("ap", device.awssVer.ap);
                    awssVer.put("router", device.awssVer.router);
                    awssVer.put("smartconfig", device.awssVer.smartconfig);
                    awssVer.put("zconfig", device.awssVer.zconfig);
                    awssVer.put("isValid", device.awssVer.isValid());

                    ret.put("awssVer", awssVer);
                    deviceArray.put(ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new ModuleResult(deviceArray);
    }


    public ModuleResult jsmethod_getDeviceToken_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getDeviceToken");
        String productKey = uzModuleContext.optString("productKey");
        String deviceName = uzModuleContext.optString("deviceName");
        // The timeout value is passed unchanged to getDeviceToken as milliseconds.
        int timeoutMillis = uzModuleContext.optInt("timeout");
        Log.i(TAG, "productKey=" + productKey);
        String cbidStr = String.valueOf(++cbid);
        FYLocalDeviceMgrListener mgrListener = new FYLocalDeviceMgrListener(uzModuleContext);
        listeners.put(cbidStr, mgrListener);
        // The token arrives later through onSuccess, or the failure through onFail. The return
        // value is only the callback id.
        LocalDeviceMgr.getInstance().getDeviceToken(uzModuleContext.getContext(), productKey, deviceName, timeoutMillis, mgrListener);
        return new ModuleResult(cbidStr);
    }


    /**
     * One listener class implements the discovery, add-device and token interfaces, so one
     * instance type serves all three asynchronous calls. Each callback builds a JSON object with
     * "listener" set to the event name and "platform" set to "android". It sends the object with
     * success(ret, false), failures included, so JavaScript must tell outcomes apart by the
     * listener field and the flag or error keys. A JSONException is only printed, and in that case
     * nothing is sent.
     */
    class FYLocalDeviceMgrListener implements IDiscoveryListener, IAddDeviceListener, IOnDeviceTokenGetListener {
        private UZModuleContext moduleContext;

        public FYLocalDeviceMgrListener(UZModuleContext uzModuleContext) {
            this.moduleContext = uzModuleContext;
        }

        /**
         * A null deviceInfo still produces a "deviceInfo" key, holding an empty object.
         */
        @Override
        public void onLocalDeviceFound(DeviceInfo deviceInfo) {
            Log.i(TAG, "onLocalDeviceFound -> deviceInfo=" + deviceInfo);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onLocalDeviceFound");
                ret.put("platform", "android");

                JSONObject deviceInfoJson = new JSONObject();
                if (deviceInfo != null) {
                    deviceInfoJson.put("deviceName", deviceInfo.deviceName);
                    deviceInfoJson.put("devType", deviceInfo.devType);
                    deviceInfoJson.put("linkType", deviceInfo.linkType);
                    deviceInfoJson.put("productId", deviceInfo.productId);
                    deviceInfoJson.put("productKey", deviceInfo.productKey);
                    deviceInfoJson.put("productEncryptKey", deviceInfo.productEncryptKey);
                    deviceInfoJson.put("token", deviceInfo.token);
                    deviceInfoJson.put("isSupportRouterAP", deviceInfo.isSupportRouterAP());
                    deviceInfoJson.put("isValid", deviceInfo.isValid());

                    JSONObject awssVer = new JSONObject();
                    awssVer.put("ap", deviceInfo.awssVer.ap);
                    awssVer.put("router", deviceInfo.awssVer.router);
                    awssVer.put("smartconfig", deviceInfo.awssVer.smartconfig);
                    awssVer.put("zconfig", deviceInfo.awssVer.zconfig);
                    awssVer.put("isValid", deviceInfo.awssVer.isValid());

                    deviceInfoJson.put("awssVer", awssVer);
                }
                ret.put("deviceInfo", deviceInfoJson);

                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports a batch of devices as one event. A null list gives an empty "devices" array, and
         * each device uses the same field layout as onLocalDeviceFound.
         */
        @Override
        public void onEnrolleeDeviceFound(List<DeviceInfo> devices) {
            Log.i(TAG, "onEnrolleeDeviceFound -> devices=" + devices);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onEnrolleeDeviceFound");
                ret.put("platform", "android");

                JSONArray deviceInfoArray = new JSONArray();
                if (devices != null) {
                    for (DeviceInfo deviceInfo : devices) {
                    JSONObject deviceInfoJson = new JSONObject();
                        deviceInfoJson.put("deviceName", deviceInfo.deviceName);
                        deviceInfoJson.put("devType", deviceInfo.devType);
                        deviceInfoJson.put("linkType", deviceInfo.linkType);
                        deviceInfoJson.put("productId", deviceInfo.productId);
                        deviceInfoJson.put("productKey", deviceInfo.productKey);
                        deviceInfoJson.put("productEncryptKey", deviceInfo.productEncryptKey);
                        deviceInfoJson.put("token", deviceInfo.token);
                        deviceInfoJson.put("isSupportRouterAP", deviceInfo.isSupportRouterAP());
                        deviceInfoJson.put("isValid", deviceInfo.isValid());

                        JSONObject awssVer = new JSONObject();
                        awssVer.put("ap", deviceInfo.awssVer.ap);
                        awssVer.put("router", deviceInfo.awssVer.router);
                        awssVer.put("smartconfig", deviceInfo.awssVer.smartconfig);
                        awssVer.put("zconfig", deviceInfo.awssVer.zconfig);
                        awssVer.put("isValid", deviceInfo.awssVer.isValid());

                        deviceInfoJson.put("awssVer", awssVer);

                        deviceInfoArray.put(deviceInfoJson);
                    }
                }
                ret.put("devices", deviceInfoArray);

                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the pass/fail result as "flag" along with errCode's code, msg and codeName.
         * codeName goes under the key "errorLocalizedMsg". errCode is read without a null check.
         */
        @Override
        public void onPreCheck(boolean isPassed, DCErrorCode errCode) {
            Log.i(TAG, "onPreCheck -> flag=" + isPassed + ":dcErrorCode=" + errCode);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onPreCheck");
                ret.put("platform", "android");
                ret.put("flag", isPassed);
                ret.put("errorCode", errCode.code);
                ret.put("errorMsg", errCode.msg);
                ret.put("errorLocalizedMsg", errCode.codeName);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Forwards prepareType as the raw int from the SDK, with no translation.
         */
        @Override
        public void onProvisionPrepare(int prepareType) {
            Log.i(TAG, "onProvisionPrepare -> prepareType=" + prepareType);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onProvisionPrepare");
                ret.put("platform", "android");
                ret.put("prepareType", prepareType);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProvisioning() {
            Log.i(TAG, "onProvisioning");
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onProvisioning");
                ret.put("platform", "android");
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the status's code() and message() as "provisionStatusCode" and
         * "provisionStatusMsg".
         */
        @Override
        @Deprecated
        public void onProvisionStatus(ProvisionStatus provisionStatus) {
            Log.i(TAG, "onProvisionStatus -> provisionStatus=" + provisionStatus);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onProvisionStatus");
                ret.put("platform", "android");
                ret.put("provisionStatusCode", provisionStatus.code());
                ret.put("provisionStatusMsg", provisionStatus.message());
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only this callback null-checks both deviceInfo and awssVer. A null deviceInfo gives an
         * empty "deviceInfo" object, and a null awssVer gives an empty "awssVer" object. The error
         * keys are left out entirely when errCode is null, so JavaScript should test whether they
         * exist and read success from "flag".
         */
        @Override
        public void onProvisionedResult(boolean isSuccess, DeviceInfo deviceInfo, DCErrorCode errCode) {
            Log.i(TAG, "onProvisionedResult -> flag=" + isSuccess + ":deviceInfo=" + deviceInfo + ":dcErrorCode=" + errCode);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onProvisionedResult");
                ret.put("platform", "android");
                ret.put("flag", isSuccess);

                JSONObject deviceInfoJson = new JSONObject();
                if (deviceInfo != null) {
                    deviceInfoJson.put("deviceName", deviceInfo.deviceName);
                    deviceInfoJson.put("devType", deviceInfo.devType);
                    deviceInfoJson.put("linkType", deviceInfo.linkType);
                    deviceInfoJson.put("productId", deviceInfo.productId);
                    deviceInfoJson.put("productKey", deviceInfo.productKey);
                    deviceInfoJson.put("productEncryptKey", deviceInfo.productEncryptKey);
                    deviceInfoJson.put("token", deviceInfo.token);
                    deviceInfoJson.put("isSupportRouterAP", deviceInfo.isSupportRouterAP());
                    deviceInfoJson.put("isValid", deviceInfo.isValid());

                    JSONObject awssVer = new JSONObject();
                    if (deviceInfo.awssVer != null) {
                        awssVer.put("ap", deviceInfo.awssVer.ap);
                        awssVer.put("router", deviceInfo.awssVer.router);
                        awssVer.put("smartconfig", deviceInfo.awssVer.smartconfig);
                        awssVer.put("zconfig", deviceInfo.awssVer.zconfig);
                        awssVer.put("isValid", deviceInfo.awssVer.isValid());
                    }

                    deviceInfoJson.put("awssVer", awssVer);
                }
                ret.put("deviceInfo", deviceInfoJson);

                // Added after deviceInfo, so a result with an error code still carries whatever
                // device details the SDK supplied.
                if (errCode != null) {
                    ret.put("errorCode", errCode.code);
                    ret.put("errorMsg", errCode.msg);
                    ret.put("errorLocalizedMsg", errCode.codeName);
                }
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the token for a getDeviceToken request and sends it under "token".
         */
        @Override
        public void onSuccess(String token) {
            Log.i(TAG, "onSuccess -> token=" + token);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onSuccess");
                ret.put("platform", "android");
                ret.put("token", token);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The failure reason is sent through success, not an error path, and is marked only by
         * "listener" set to "onFail".
         */
        @Override
        public void onFail(String reason) {
            Log.i(TAG, "onFail -> reason=" + reason);
            JSONObject ret = new JSONObject();
            try {
                ret.put("listener", "onFail");
                ret.put("platform", "android");
                ret.put("reason", reason);
                moduleContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /*******************************************************
     ** 		device add
     ********************************************************/
    public ModuleResult jsmethod_setDevice_sync(UZModuleContext uzModuleContext) {
        // Builds a new DeviceInfo from four parameters and hands it to the AddDeviceBiz singleton.
        // Fields not set here keep DeviceInfo's defaults. The return value is always 1 and does
        // not reflect whether the SDK accepted the device.
        Log.i(TAG, "setDevice");
        String productKey = uzModuleContext.optString("productKey");
        String deviceName = uzModuleContext.optString("deviceName");
        String productId = uzModuleContext.optString("productId");
        String linkType = uzModuleContext.optString("linkType");
        Log.i(TAG, "productKey=" + productKey + ":deviceName=" + deviceName + ":productId=" + productId + ":linkType=" + linkType);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;
        deviceInfo.deviceName = deviceName;
        deviceInfo.productId = productId;
        deviceInfo.linkType = linkType;
        AddDeviceBiz.getInstance().setDevice(deviceInfo);
        return new ModuleResult(1);
    }

    /**
     * Follows the same id-and-listener pattern as startDiscovery. Pre-check, prepare, provisioning
     * and result events reach JavaScript through the stored listener.
     */
    public ModuleResult jsmethod_startAddDevice_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "startAddDevice");
        String cbidStr = String.valueOf(++cbid);
        FYLocalDeviceMgrListener mgrListener = new FYLocalDeviceMgrListener(uzModuleContext);
        listeners.put(cbidStr, mgrListener);
        AddDeviceBiz.getInstance().startAddDevice(uzModuleContext.getContext(), mgrListener);
        return new ModuleResult(cbidStr);
    }

    /**
     * Forwards the network credentials and timeout to AddDeviceBiz. Only the ssid and timeout are
     * logged, never the password. The return value is always 1.
     */
    public ModuleResult jsmethod_toggleProvision_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "toggleProvision");
        String ssid = uzModuleContext.optString("ssid");
        String password = uzModuleContext.optString("password");
        int timeoutMillis = uzModuleContext.optInt("timeout");
        Log.i(TAG, "ssid=" + ssid + ":timeout=" + timeoutMillis);
        AddDeviceBiz.getInstance().toggleProvision(ssid, password, timeoutMillis);
        return new ModuleResult(1);
    }

    /**
     * Stops the add-device process on the singleton. It is not tied to any callback id and always
     * returns 1.
     */
    public ModuleResult jsmethod_stopAddDevice_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "stopAddDevice");
        AddDeviceBiz.getInstance().stopAddDevice();
        return new ModuleResult(1);
    }

    /**
     * Returns the SSID string exactly as AddDeviceBiz reports it for the current context.
     */
    public ModuleResult jsmethod_getCurrentSsid_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getCurrentSsid");
        String ssid = AddDeviceBiz.getInstance().getCurrentSsid(uzModuleContext.getContext());
        return new ModuleResult(ssid);
    }

    /**
     * Returns the Wi-Fi type string exactly as AddDeviceBiz reports it for the current context.
     */
    public ModuleResult jsmethod_getWifiType_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getWifiType");
        String wifiType = AddDeviceBiz.getInstance().getWifiType(uzModuleContext.getContext());
        return new ModuleResult(wifiType);
    }


    /**
     * Returns the int from getWifiRssid unchanged as the module result.
     */
    public ModuleResult jsmethod_getWifiRssid_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getWifiRssid");
        int wifiRssid = AddDeviceBiz.getInstance().getWifiRssid(uzModuleContext.getContext());
        return new ModuleResult(wifiRssid);
    }

    /**
     * Returns the name() of the AddDeviceState constant, so JavaScript compares against the enum
     * constant names as strings.
     */
    public ModuleResult jsmethod_getProcedureState_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "getProcedureState");
        AddDeviceState state = AddDeviceBiz.getInstance().getProcedureState();
        return new ModuleResult(state.name());
    }

    /**
     * Passes the link type string to AddDeviceBiz unchanged and always returns 1.
     */
    public ModuleResult jsmethod_setAliProvisionMode_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "setAliProvisionMode");
        String linkType = uzModuleContext.optString("linkType");
        Log.i(TAG, "linkType=" + linkType);
        AddDeviceBiz.getInstance().setAliProvisionMode(linkType);
        return new ModuleResult(1);
    }

    /**
     * Asks HotspotHelper to restore the Wi-Fi connection for the current context and always
     * returns 1.
     */
    public ModuleResult jsmethod_recoverWiFiConnect_sync(UZModuleContext uzModuleContext) {
        Log.i(TAG, "recoverWiFiConnect");
        HotspotHelper.getInstance().recoverWiFiConnect(uzModuleContext.getContext());
        return new ModuleResult(1);
    }

}
