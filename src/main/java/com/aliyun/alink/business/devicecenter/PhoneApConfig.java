/*
 * Drives device provisioning through the phone's hotspot on one shared instance. setupWifiAP2
 * turns the hotspot on and records the router's SSID and BSSID, startDiscovery collects devices
 * announcing themselves over CoAP, and switchAp sends the router credentials to a chosen device.
 * startConfig then waits for that device to reappear on the router, either through the
 * provision-over and connectivity listeners or by rediscovery. The helper tasks, handlers and
 * receivers are all given this instance and share its fields, and listener callbacks are posted
 * through MessageHandler onto the main looper. provisionState moves from PREPARING to PREPARED to
 * STARTED to FINISHED, and stopConfig returns it to IDLE.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.api.hotspot.WiFiModel;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.business.devicecenter.config.model.DCType;
import com.aliyun.alink.business.devicecenter.utils.WifiManagerUtil;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PhoneApConfig implements DeviceStrategy {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    /**
     * Set by switchAp and nulled after the first success or failure message, so at most one
     * outcome reaches it per switch.
     */
    private SwitchApListener switchListener;
    private BroadcastReceiver connectivityReceiver;
    /**
     * True once startListenConfigSuccess starts watching for the device; startConfig and
     * stopConfig reset it.
     */
    boolean listenConfigSucceeded;
    private ProvisionOverListener provisionOverListener;
    private DeviceDiscoverer configListener;
    /**
     * Set by switchAp when configType is 0 and read by startConfig to choose the flow. No method
     * in this class sets it back to false, so on the singleton it stays true once set.
     */
    private boolean fromOldHotspotFlow;
    /**
     * Stored by startConfig and nulled by stopConfig; registerConnectivityReceiver and
     * sendProvisionRequest2Device only act while these are non-null.
     */
    private ConfigParams configParams;
    private ConfigCallback configCallback;

    private Context context;
    private HotspotHelper.ISetupWifiAPListener setupListener;
    private HotspotHelper.IPAPDiscoveryListener discoveryListener;
    private IAlcsCoAPResHandler coapDiscoveryHandler;

    /**
     * Wrapped as a synchronized list so that adds through addDiscoveredDevice and the copy made by
     * getDiscoveredDevices do not interleave.
     */
    private List<LocalDevice> discoveredDevices;
    private boolean setupDone = false;

    /**
     * 手机热点的网络管理
     */
    WifiManagerUtil wifiManagerUtil;

    /**
     * True from startDiscovery until stopDiscovery; it guards the cancel of discoveryTask.
     */
    private boolean discovering;
    /**
     * Lets the device-found trace event fire only once per discovery round.
     */
    private boolean devFoundNotified;

    /**
     * The router SSID, first taken from the current connection in setupWifiAP2 and then replaced
     * by switchAp's argument. recoverWifiConnect reconnects to it.
     */
    String targetSsid;
    /**
     * The device's wifi-list URI, built by switchAp and used by getWifiList and by stopConfig's
     * unsubscribe before stopConfig nulls it.
     */
    private String coapUri;

    private Future wifiListTask;
    /**
     * -1 means no pending wifi-list request; cancelRequest skips the cancel for -1.
     */
    private long wifiListMessageId;
    AlcsCoAPRequest apRequest;
    private AlcsCoAPRequest wifiListRequest;

    private ProvisionState provisionState;

    /**
     * The `what` codes handled by MessageHandler.
     */
    static final int MSG_SETUP_FAIL = 2;
    static final int MSG_SETUP_ENABLE = 1;
    static final int MSG_DISCOVERY = 3;

    static final int MSG_SWITCHAPFail = 6;
    static final int MSG_SWITCHAPSucc = 5;

    // 以下热点变量，是热点信息的打开和关闭
    private BroadcastReceiver apStateReceiver;
    boolean hotspotEnabled;

    private Future<?> discoveryTask;

    //记录被设置过的wifi ssid,bssid.
    WiFiModel targetWifi;
    boolean ssidSwitched;
    /**
     * The router BSSID captured during hotspot setup. When it is non-empty, switchAp fetches the
     * device's Wi-Fi list before switching.
     */
    String configBssid;

    boolean configInProgress;
    long requestId;

    /**
     * Private, so the only instance is the one SingletonHolder creates. Every request id starts at
     * -1 and every state flag at false.
     */
    private PhoneApConfig() {
        setupDone = false;
        hotspotEnabled = false;
        listenConfigSucceeded = false;
        configInProgress = false;
        configBssid = null;

        fromOldHotspotFlow = false;
        provisionOverListener = null;
        configListener = null;
        coapDiscoveryHandler = null;
        discoveredDevices = null;
        apRequest = null;
        wifiListRequest = null;
        wifiListMessageId = -1;
        requestId = -1;

        provisionState = ProvisionState.IDLE;

        discoveryTask = null;
        discovering = false;
        devFoundNotified = false;
        targetSsid = null;
        targetWifi = null;
        coapUri = null;
        ssidSwitched = false;
    }

    public static PhoneApConfig getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isFromOldHotspotFlow() {
        return fromOldHotspotFlow;
    }

    /**
     * 设备通过手机热点配网流程：开启热点
     *
     * @param context  上下文
     * @param listener 监听
     */
    public void setupWifiAP2(Context context,
                             HotspotHelper.ISetupWifiAPListener listener) {
        // Callers learn the outcome only through listener callbacks posted by messageHandler,
        // never through a return value.
        ALog.d(TAG, "setupWifiAP() call");
        this.context = context;
        this.setupListener = listener;

        if (wifiManagerUtil == null) {
            wifiManagerUtil = new WifiManagerUtil(context);
        }

        wifiManagerUtil.prepareWifi();

        TraceHelper.putBaseData("linkType", DCType.AlibabaPhoneAp.getName());
        TraceHelper.trackEvent("ALP_phoneApEnableAPStart", null);
        // When the hotspot is already on, nothing else is set up, and onEnable is posted 10 ms
        // later on the main looper.
        if (wifiManagerUtil.isWifiApEnabled()) {
            messageHandler.sendDelayed(MSG_SETUP_ENABLE, null);
            return;
        }

        // The flow needs the phone to be on Wi-Fi, because the router SSID and BSSID are read from
        // the current connection just below.
        if (!NetworkTypeUtils.isWiFi(ContextHolder.getInstance().getContext())) {
            //通知wifi没有打开
            ALog.e(TAG, "setupWifiAP(), Wifi not enabled.");
            if (messageHandler != null) {
                messageHandler.sendDelayed(MSG_SETUP_FAIL, "WifiNotEnabled");
            }
            return;
        }

        // 获取正在连接的路由器SSID
        targetSsid = WifiSsidUtil.getCurrentSsid(context);
        configBssid = RouterInfoChecker.getInstance().getCurrentBssid();
        ALog.d(TAG, "configWifiBssid=" + configBssid);

        // On API levels above N no hotspot is created here: "SetupAPNotSupport" is reported, and
        // the log asks for the user to create the hotspot.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ALog.w(TAG, "setupWifiAP fail, request user to create hotspot. api=" + Build.VERSION.SDK_INT);
            if (messageHandler != null) {
                messageHandler.sendDelayed(MSG_SETUP_FAIL, "SetupAPNotSupport");
            }
            return;
        }

        // The AP state receiver is registered before enabling, so the state change that the enable
        // call causes is observed.
        registerApStateReceiver();
        WifiConfiguration config = wifiManagerUtil.createWifiApConfig("aha",
                "12345678", WifiManagerUtil.DEFAULT_AP_CIPHER, true);
        boolean setupResult = wifiManagerUtil.setWifiApEnabled(config, true);
        // When the enable call fails, the failure goes through messageHandler and the method
        // returns; the listener is only called directly when there is no handler.
        if (!setupResult) {
            ALog.w(TAG, "setupWifiAP failed.");
            if (messageHandler != null) {
                messageHandler.sendDelayed(MSG_SETUP_FAIL, "setupWifiApFailed");
                return;
            }
            if (listener != null) {
                listener.onFail();
            }
        }
        hotspotEnabled = false;
    }

    public boolean isApEnabled() {
        if (wifiManagerUtil == null) {
            return false;
        }
        return wifiManagerUtil.isWifiApEnabled();
    }

    /**
     * 恢复手机链接到配网前的手机网络
     *
     * @param context 上下文
     */
    public void recoverWifiConnect(Context context) {//恢复到用户原来的状态。恢复wifi连接
        ALog.i(TAG, "recoverWiFiConnect() call");
        if (wifiManagerUtil == null) {
            wifiManagerUtil = new WifiManagerUtil(context);
        }

        // The receiver is removed before the hotspot is torn down, so the disable broadcast does
        // not reach ApStateReceiver. It is removed even when the method returns early below.
        unregisterApStateReceiver();
        if (!isApEnabled()) {
            ALog.d(TAG, "recoverWiFiConnect ap not enabled, return.");
            return;
        }
        TraceHelper.trackEvent("ALP_phoneApRecoverWifiStart", null);
        //恢复到用户原来的状态
        prepareWifi();
        wifiManagerUtil.stopLocalHotspot();
        wifiManagerUtil.restoreWifi();

        disableHotspot();
        // With a null targetSsid this is a no-op.
        reconnectWifi(targetSsid);
    }

    /**
     * 监听手机热点状态的变化
     */
    private void registerApStateReceiver() {
        // The method can be called repeatedly and registers only one receiver. It needs `context`,
        // which setupWifiAP2 or startConfig sets.
        if (apStateReceiver == null) {
            apStateReceiver = new ApStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(apStateReceiver, intentFilter);
        }
    }

    /**
     * Casts the params to DeviceConfigParams, so a caller must pass that type. The provision-over
     * listener is replaced on every call, while the connectivity receiver is only created if none
     * is registered.
     */
    private void startOldHotspotFlow(ConfigParams configParams, ConfigCallback callback) {
        addProvisionOverListener((DeviceConfigParams) configParams, callback);
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this, configParams, callback);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    /**
     * Registered once the device accepted the router's credentials; it needs the running
     * config's params, so nothing is registered before startConfig.
     */
    void registerConnectivityReceiver(Context context) {
        // Does nothing while a receiver is already registered, so repeated acceptance notices
        // register only one.
        if (connectivityReceiver == null && configParams != null) {
            this.context = context;
            connectivityReceiver = new ConnectivityReceiver(this, configParams, configCallback);
            context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Old flow: the device took the router's credentials. While a config runs, wait for the
     * device's provision-over notice and for the phone's return to the router; otherwise the
     * config started later does.
     */
    void sendProvisionRequest2Device(LocalDevice device, ConfigParams params) {
        ALog.i(TAG, "sendProvisionRequest2Device device=" + device);
        if (configCallback != null) {
            startOldHotspotFlow(params, configCallback);
        }
    }

    /**
     * The field is nulled only after a successful unregister; an exception is logged and
     * swallowed.
     */
    private void unregisterApStateReceiver() {
        try {
            if (apStateReceiver != null && context != null) {
                context.unregisterReceiver(apStateReceiver);
                apStateReceiver = null;
            }
        } catch (Exception e) {
            ALog.w(TAG,"unregisterAPBroadcast exception=" + e);
        }
    }

    private void disableHotspot(){
        try {
            if (wifiManagerUtil != null) {
                wifiManagerUtil.disableHotspot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void prepareWifi() {
        try {
            if (wifiManagerUtil != null) {
                wifiManagerUtil.prepareWifi();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Connects only when the phone is not already on `ssid`; the comparison uses WifiSsidUtil's
     * form of the current SSID. Any failure is printed and swallowed.
     */
    void reconnectWifi(String ssid) {
        if (ssid == null) {
            ALog.d(TAG, "reconnectSpecificWifi ssid=null.");
            return;
        }

        try {
            if (wifiManagerUtil == null) {
                wifiManagerUtil = new WifiManagerUtil(context);
            }
            String curSsid = WifiSsidUtil.getCurrentSsid(context);
            if (ssid.equals(curSsid)) {
                ALog.d(TAG, "reconnectSpecificWifi currentSsid=" + curSsid);
            } else {
                wifiManagerUtil.connectWifi(ssid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiver != null && context != null) {
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        } catch (Exception e) {
            ALog.w(TAG,"unregisterConnectiveBroadcast exception=" + e);
        }
    }
    /**
     * 开始发现连接到手机热点的设备
     */
    public void startDiscovery(HotspotHelper.IPAPDiscoveryListener listener) {
        // Clears any previous round first: its task, CoAP handler, pending device request and AP
        // state receiver. Because stopDiscovery nulls the list during an active round, the list is
        // recreated just below.
        stopDiscovery();

        if (discoveredDevices == null) {
            discoveredDevices = Collections.synchronizedList(new ArrayList<LocalDevice>());
        }
        discoveredDevices.clear();

        // The CoAP side is set up for the device-info notify path before the handler for those
        // notices is added.
        AlcsPal.getInstance().initAlcsCoap("awssDeviceInfo", "/sys/awss/device/info/notify");

        discovering = true;
        devFoundNotified = false;
        discoveryListener = listener;
        if (coapDiscoveryHandler != null) {
            AlcsPal.getInstance().removeAwssDeviceinfo(coapDiscoveryHandler);
            coapDiscoveryHandler = null;
        }

        // Devices arrive from two sources, the CoAP notify handler and the task submitted by
        // startDiscoveryTask, and both share this instance's state.
        coapDiscoveryHandler = new DeviceInfoNotifyHandler(listener);
        AlcsPal.getInstance().addAwssDeviceinfo(coapDiscoveryHandler);

        startDiscoveryTask(listener);
    }

    /**
     * 返回已发现的设备，没有时返回null
     */
    public ArrayList<LocalDevice> getDiscoveredDevices() {//检测到的设备
        // Returns a snapshot copy, or null rather than an empty list when nothing has been found.
        ArrayList<LocalDevice> temp = null;
        if (discoveredDevices != null && discoveredDevices.size() != 0) {
            temp = new ArrayList<LocalDevice>();
            temp.addAll(discoveredDevices);
        }
        return temp;
    }

    /**
     * 停止发现设备
     */
    public void stopDiscovery() {
        ALog.d(TAG, "stopDiscovery call.");
        // discoveryTask is assigned during the same startDiscovery call that sets `discovering`,
        // so this flag guards the cancel. Cancelling interrupts the task if it is running.
        if (discovering) {
            discoveryTask.cancel(true);
            discoveryTask = null;
            discovering = false;
            if (discoveredDevices != null) {
                discoveredDevices.clear();
            }
            discoveredDevices = null;
        }
        if (coapDiscoveryHandler != null) {
            AlcsPal.getInstance().removeAwssDeviceinfo(coapDiscoveryHandler);
            coapDiscoveryHandler = null;
        }

        devFoundNotified = false;
        // Also cancels the pending device request and drops the AP state receiver. This means
        // startDiscovery, which calls this method first, always starts without them.
        cancelRequest(apRequest, requestId);
        unregisterApStateReceiver();
        TraceHelper.trackEvent("ALP_phoneApDiscoveryStop", null);
    }

    private void startDiscoveryTask(final HotspotHelper.IPAPDiscoveryListener listener) {
        discoveryTask = ThreadPool.submit(new DeviceInfoDiscoveryTask(this));
    }

    /**
     * Returns true only for a device already in the list, as judged by LocalDevice.equals. It
     * returns false both for a newly added device and when no discovery round has a list; the
     * first new device of a round also emits the found trace.
     */
    public boolean addDiscoveredDevice(LocalDevice device) {
        if (null == discoveredDevices) return false;
        if (discoveredDevices.contains(device)) {
            return true;
        }
        //通知有设备被找到了
        if (!devFoundNotified) {
            devFoundNotified = true;

            TraceHelper.trackEvent("ALP_phoneApDevFoundSucc", null);
        }

        discoveredDevices.add(device);
        return false;
    }

    /**
     * switch ap by sending ssid and pwd.
     */
    public void switchAp(final LocalDevice device, final String wifiSsid,
                         final String wifiPwd, int configType, final SwitchApListener listener) {
        switchListener = listener;
        setProvisionState(ProvisionState.PREPARING);
        // One failure message serves two purposes: it is sent at once for bad input, or later as
        // the 60-second timeout.
        Message message = Message.obtain();
        message.what = MSG_SWITCHAPFail;
        // The device IP is required because every CoAP URI below starts with it.
        if (null == device || TextUtils.isEmpty(device.ip)) {
            message.obj = DCErrorCode.PARAMS_ERROR().setMsg("deviceInfoInvalid-IP=null");

            messageHandler.sendMessage(message);
            return;
        }
        if (0 == configType) fromOldHotspotFlow = true;

        TraceHelper.putBaseData("productKey", device.productKey);
        TraceHelper.putBaseData("deviceName", device.deviceName);
        TraceHelper.putBaseData("alpSdkVer", "1.0.3");
        //判断是否有SIM卡
        if (!NetworkTypeUtils.hasSim(ContextHolder.getInstance().getContext())) {
            ALog.w(TAG, "switchAP(), mobile has no SIM card.");
            DCErrorCode errCode = DCErrorCode.NETWORK_ERROR().setSubcode(60103).setMsg("MobileNotEnabled");
            TraceHelper.trackEvent("ALP_addDeviceError",
                    new MapBuilder()
                            .put("code", String.valueOf(errCode.code))
                            .put("subCode", String.valueOf(errCode.subcode))
                            .put("msg", errCode.msg)
                            .getMap());
        }

        ssidSwitched = false;
        message.obj = DCErrorCode.TIMEOUT().setMsg("switchApTimeout");
        // Unless it is removed first, MSG_SWITCHAPFail fires after 60000 ms carrying a timeout
        // code. stopConfig removes it along with every other queued message.
        messageHandler.sendMessageDelayed(message, 60000);
        targetSsid = wifiSsid;
        targetWifi = null;
        // For example, ip "h", productKey "p" and deviceName "d" give
        // "h:5683/sys/p/d/awss/event/wifilist/get".
        coapUri = device.ip + ":5683/sys/" + device.productKey + "/" + device.deviceName + "/awss/event/wifilist/get";

        // With a known router BSSID, WifiListRetryTask runs at once and then every 6 seconds,
        // sharing an attempt counter that starts at 0. Without a BSSID, the switch is sent
        // directly using the device's own cipherType.
        if (!TextUtils.isEmpty(configBssid)) {
            ALog.d(TAG, "start get wifi list task.");
            TraceHelper.trackEvent("ALP_phoneApGetWifiListStart",
                    new MapBuilder(2).put("host", device.ip).put("ssid", wifiSsid).put("bssid", configBssid).getMap());

            ALog.i(TAG, "getWiFiList coapUri=" + coapUri);
            wifiListTask = ThreadPool.scheduleAtFixedRate(new WifiListRetryTask(this, new AtomicInteger(0), device, wifiSsid, wifiPwd, listener), 0L, 6L, TimeUnit.SECONDS);
        } else {
            ALog.d(TAG, "start switch ap.");
            TraceHelper.trackEvent("ALP_phoneApGetWifiListStart",
                    new MapBuilder(2).put("host", device.ip).put("code", "-1").put("ssid", wifiSsid).put("bssid", configBssid).getMap());
            switchSsid(device, wifiSsid, wifiPwd, device.cipherType, listener);
        }
    }

    void getWifiList(HotspotHelper.IGetWiFiListListener listener) {
        // Any earlier list request is cancelled first, so at most one is pending. The returned
        // message id is kept so that unsubscribeWifiList and stopConfig can cancel it.
        cancelRequest(wifiListRequest, wifiListMessageId);
        CoapRequestPayload payload = (new CoapRequestPayload()).new Builder().setVersion("1.0").setParams(new HashMap<String, Object>()).setMethod("awss.event.wifilist.get").build();
        IAlcsCoAPReqHandler wifiListHandler = new WifiListResponseHandler(this, listener);
        wifiListMessageId = AlcsPal.getInstance().sendAwssGetWifiListRequestByCoap(payload.toString(), coapUri, wifiListHandler);

        ALog.d(TAG, "getWifiList wifiListCoapMessageId=" + wifiListMessageId);
    }

    /**
     * Stops both the pending list request and the periodic retry task.
     */
    public void unsubscribeWifiList() {
        cancelRequest(wifiListRequest, wifiListMessageId);
        stopFutureTask(wifiListTask);
    }

    void switchSsid(final LocalDevice device, final String wifiSsid,
                            final String wifiPwd, String cipherType, final SwitchApListener listener) {
        ALog.i(TAG, "switchSSID，ssid = " + wifiSsid + ", encrypted =" + cipherType);
        ALog.d(TAG, "unSubcribe wifiList.");
        // The list polling stops before the switch, so no retry runs after credentials are sent.
        // The state then moves to PREPARED, and CipherRequestTask continues on the thread pool.
        unsubscribeWifiList();
        ssidSwitched = true;
        setProvisionState(ProvisionState.PREPARED);
        ThreadPool.submit(new CipherRequestTask(this, cipherType,
                wifiPwd, device, wifiSsid, listener));
    }

    /**
     * 通过CoAP把要连接的路由器信息发给设备。已知路由器有xssid时发送xssid，否则发送ssid。
     */
    final void sendSwitchApRequest(LocalDevice device, String wifiSsid, String wifiPwd,
                                   String fallbackPwd, String cipherType, SwitchApListener listener) {
        String defaultAuth = null;
        // With an empty password and a non-empty fallback, the fallback is sent with cipherType
        // forced to "0".
        if (TextUtils.isEmpty(wifiPwd) && !TextUtils.isEmpty(fallbackPwd)) {
            cipherType = "0";
            wifiPwd = fallbackPwd;
        }
        boolean useXssid = false;
        String ssid;
        // The choice goes in this order: the scanned targetWifi's xssid, then its ssid, then the
        // caller's SSID. For example, if targetWifi.xssid is "x1", params carry xssid "x1" and no
        // ssid key.
        if (targetWifi != null && !TextUtils.isEmpty(targetWifi.xssid)) {
            useXssid = true;
            ssid = null;
        } else if (targetWifi != null && !TextUtils.isEmpty(targetWifi.ssid)) {
            ssid = targetWifi.ssid;
        } else {
            ssid = wifiSsid;
        }
        // putIfNotNull keeps at most one of the ssid or xssid keys, while passwd and cipherType
        // are always put.
        Map params = new MapBuilder<>(2).putIfNotNull("ssid", useXssid ? null : ssid)
                .putIfNotNull("xssid", useXssid ? targetWifi.xssid : null).put("passwd", wifiPwd)
                .put("cipherType", cipherType).getMap();
        CoapRequestPayload payload = (new CoapRequestPayload()).new Builder().setVersion("1.0")
                .setMethod("awss.device.switchap").setParams(params).build();
        AlcsCoAPRequest request = AlcsCoAPRequest.newGet();
        request.setPayload(payload.toString());
        String switchApUri = device.ip + ":5683/sys/" + device.productKey + "/" + device.deviceName + "/awss/device/switchap";
        request.setURI(switchApUri);
        ALog.i(TAG, "coapUri=" + switchApUri);
        // STARTED is set before sending, so a later failure message is traced as
        // ALP_provisionFailed rather than ALP_addDeviceError.
        setProvisionState(ProvisionState.STARTED);
        TraceHelper.trackEvent("ALP_provisionStart", new MapBuilder(2).put("ssid", wifiSsid).getMap());
        TraceHelper.trackEvent("ALP_phoneApSwitchApStart",
                new MapBuilder(2).putIfNotNull("ssid", useXssid ? null : ssid)
                        .putIfNotNull("xssid", useXssid ? targetWifi.xssid : null)
                        .put("rssi", targetWifi == null ? null : String.valueOf(targetWifi.rssi))
                        .put("auth", targetWifi != null ? String.valueOf(targetWifi.auth) : defaultAuth)
                        .getMap());
        AlcsPal.getInstance().sendCoapRequest(request, new PasswordSendResponseHandler(this));
    }

    MessageHandler messageHandler = new MessageHandler();

    /**
     * Bound to the main looper, so every setup, discovery and switch listener callback runs on the
     * main thread, whatever thread posted it.
     */
    class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg) return;
            switch (msg.what) {
                case MSG_SETUP_FAIL:
                    ALog.w(TAG, "handleMessage(),MSG_SETUP_FAIL callback");
                    disableHotspot();
                    // The hotspot is disabled even without a listener, but the failure trace is
                    // only emitted when a listener exists.
                    if (null == setupListener) break;

                    setupListener.onFail();
                    String failReason = "fail";
                    if (msg.obj instanceof String) {
                        failReason = (String) msg.obj;
                    }
                    TraceHelper.trackEvent("ALP_phoneApEnableAPResult",
                            new MapBuilder(2).put("code", "-1").put("msg", failReason).getMap());
                    break;
                case MSG_SETUP_ENABLE:
                    ALog.i(TAG, "handleMessage(),MSG_SETUP_ENABLE callback");
                    if (null != setupListener) {
                        setupListener.onEnable();
                        TraceHelper.trackEvent("ALP_phoneApEnableAPResult",
                                new MapBuilder(2).put("code", "0").put("msg", "success").getMap());
                    }
                    break;
                case MSG_DISCOVERY:
                    ALog.d(TAG, "handleMessage(),MSG_DISCOVERY callback");
                    if (null != discoveryListener && msg.obj instanceof LocalDevice) {
                        discoveryListener.onFound((LocalDevice) msg.obj);
                    }
                    break;
                case MSG_SWITCHAPFail:
                    ALog.w(TAG, "handleMessage(),MSG_SWITCHAPFail callback");
                    if (null != switchListener && msg.obj instanceof DCErrorCode) {
                        DCErrorCode error = (DCErrorCode) msg.obj;
                        // The listener is nulled so that a second failure, such as the queued
                        // 60-second timeout, cannot call it again. The traces and the move to
                        // FINISHED happen only when a listener was present.
                        switchListener.onFail(error.codeName);
                        switchListener = null;
                        ALog.w(TAG, "handleMessage(),MSG_SWITCHAPFail errorCode=" + error);

                        // The trace depends on how far the switch got. STARTED means credentials
                        // were already sent; PREPARING or PREPARED means it failed before that.
                        if (getProvisionState() == ProvisionState.STARTED) {
                            TraceHelper.trackEvent("ALP_phoneApSwitchApResult",
                                    new MapBuilder(2).put("code", "-1").put("msg", error.msg).getMap());

                            TraceHelper.trackEvent("ALP_provisionFailed",
                                    new MapBuilder()
                                            .put("code", String.valueOf(error.code))
                                            .put("subCode", String.valueOf(error.subcode))
                                            .put("msg", error.msg)
                                            .getMap());
                        } else if (getProvisionState() == ProvisionState.PREPARING ||
                                getProvisionState() == ProvisionState.PREPARED) {

                            TraceHelper.trackEvent("ALP_addDeviceError",
                                    new MapBuilder()
                                            .put("code", String.valueOf(error.code))
                                            .put("subCode", String.valueOf(error.subcode))
                                            .put("msg", error.msg)
                                            .getMap());
                        }

                        setProvisionState(ProvisionState.FINISHED);
                    }
                    break;
                case MSG_SWITCHAPSucc:
                    ALog.i(TAG, "handleMessage(),MSG_SWITCHAPSucc callback");
                    // The success trace is recorded even when no listener is set.
                    if (null != switchListener) {
                        switchListener.onSucc();
                        switchListener = null;
                    }

                    TraceHelper.trackEvent("ALP_phoneApSwitchApResult",
                            new MapBuilder(2).put("code", "0").put("msg", "success").getMap());
                    break;
            }
        }

        /**
         * Every post from setupWifiAP2 uses this 10 ms delay, so the listener is always called
         * asynchronously.
         */
        public void sendDelayed(int type, Object msg) {
            Message message = obtainMessage();
            message.what = type;
            message.obj = msg;
            sendMessageDelayed(message, 10);
        }

    }

    /**
     * stop future task.
     */
    private void stopFutureTask(Future task) {
        // Cancels with interruption; a null task is skipped and exceptions are ignored.
        ALog.d(TAG, "stop future task. task=" + task);
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Params and callback are stored before the type check. Anything other than DeviceConfigParams
     * is reported at once as a params error with subcode 60204 and ends in FINISHED.
     */
    @Override
    public void startConfig(ConfigCallback configCallback, ConfigParams configParams)
            throws Exception {
        ALog.d(TAG, "startConfig phoneAP");
        unregisterApStateReceiver();
        configInProgress = true;
        listenConfigSucceeded = false;
        context = ContextHolder.getInstance().getContext();
        this.configParams = configParams;
        this.configCallback = configCallback;

        if (!(configParams instanceof DeviceConfigParams)) {
            ALog.w(TAG, "startConfig params error.");

            ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(configCallback).setSuccess(false).setError(DCErrorCode.PARAMS_ERROR().setMsg("configParams error:").setSubcode(60204).setExtra(getProvisionState())));

            setProvisionState(ProvisionState.FINISHED);
            return;
        }
        setProvisionState(ProvisionState.STARTED);

        ALog.i(TAG, "startConfig fromOldHotspotFlow=" + fromOldHotspotFlow);
        // The flag recorded by switchAp chooses the path. The old flow waits for the device's
        // provision-over notice and a connectivity change; otherwise discovery runs again, and
        // SwitchApDiscoveryListener drives the switch.
        if (fromOldHotspotFlow) {
            startOldHotspotFlow(configParams, configCallback);
        } else {
            discoverAndSwitchAp(configCallback, (DeviceConfigParams) configParams);
        }
    }

    private void discoverAndSwitchAp(ConfigCallback callback, final DeviceConfigParams params) {
        ALog.i(TAG, "discoverAndSwitchAp called.");
        startDiscovery(new SwitchApDiscoveryListener(this, params, callback));
    }

    @Override
    public void stopConfig() {
        ALog.d(TAG, "stopConfig phoneAP");
        // Tears down every listener, request and task that the flows may have left. The
        // unsubscribe below rebuilds the same wifi-list payload and needs coapUri, so coapUri is
        // nulled only afterwards.
        unregisterApStateReceiver();
        unregisterConnectivityReceiver();
        removeProvisionOverListener();
        listenConfigSucceeded = false;
        configInProgress = false;
        configParams = null;
        configCallback = null;
        if (configListener != null) {
            configListener.stopDiscover();
        }
        AlcsPal.getInstance().removeAwssDeviceinfo(coapDiscoveryHandler);

        cancelRequest(apRequest, requestId);
        cancelRequest(wifiListRequest, wifiListMessageId);
        stopFutureTask(wifiListTask);
        setProvisionState(ProvisionState.IDLE);

        CoapRequestPayload payload = (new CoapRequestPayload()).new Builder().setVersion("1.0").setParams(new HashMap<String, Object>())
                .setMethod("awss.event.wifilist.get").build();
        AlcsPal.getInstance().unsubscribeAwssGetWifiListRequestByCoap(payload.toString(), coapUri);
        coapUri = null;

        disableHotspot();
        if (messageHandler != null) {
            // Drops every queued message, including a pending switch timeout, so no callback fires
            // after a stop.
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    //添加接收消息处理
    private void addProvisionOverListener(DeviceConfigParams params, ConfigCallback callback) {
        // Removes the previous listener first, so at most one provision-over listener is
        // registered.
        removeProvisionOverListener();
        ALog.d(TAG, "addPrvisionOverListener");
        provisionOverListener = new ProvisionOverListener(new LocalDeviceFoundListener(this, params, callback));
        AlcsPal.getInstance().registerResponseHandler(provisionOverListener);
    }

    private void removeProvisionOverListener() {
        ALog.d(TAG, "removeProvisionOverListener");
        if (provisionOverListener != null) {
            AlcsPal.getInstance().unregisterResponseHandler(provisionOverListener);
            provisionOverListener = null;
        }
    }

    // 重新发现设备，确认配网成功
    final void startListenConfigSuccess(ConfigParams configParams, ConfigCallback configCallback) {
        ALog.d(TAG, "startListenConfigSuccess");
        // Once provisioning has finished, a late connectivity event cannot restart discovery.
        if (getProvisionState() == ProvisionState.FINISHED) {
            ALog.d(TAG, "slcs provision finished return.");
            return;
        }

        listenConfigSucceeded = true;
        if (configListener != null) {
            configListener.stopDiscover();
            configListener = null;
        }
        unregisterConnectivityReceiver();

        TraceHelper.trackEvent("ALP_phoneApRecoverWifiResult",
                new MapBuilder().put("code", "0").put("msg", "success").getMap());

        if (!(configParams instanceof DeviceConfigParams)) {
            ALog.d(TAG, "startListenConfigSuccess configprams type error.");
            return;
        }
        DeviceConfigParams params = (DeviceConfigParams) configParams;
        // A fresh discoverer replaces any earlier one. ProvisionDiscoveryListener completes the
        // config when the configured device shows up on the router.
        configListener = new LocalDeviceDiscoverer(true);
        configListener.startDiscover(new DiscoveryListenerAdapter(new ProvisionDiscoveryListener(this, params, configCallback)));
    }

    /**
     * Either argument may be absent: a null request is skipped, and an id of -1 skips the CoAP
     * cancel.
     */
    void cancelRequest(AlcsCoAPRequest request, long msgId) {
        ALog.d(TAG, "cancelRequest request=" + request);
        if (request != null) {
            request.cancel();
        }
        if (msgId != -1) {
            AlcsPal.getInstance().cacelCoapRequest(msgId);
        }
    }

    public interface SwitchApListener {
        void onSucc();

        /**
         * Receives the failure's codeName, not its message.
         */
        void onFail(String msg);
    }

    @Override
    public ProvisionState getProvisionState() {
        return provisionState;
    }

    void setProvisionState(ProvisionState state) {
        provisionState = state;
    }

    /**
     * The instance is created when this holder class is first loaded, on the first getInstance
     * call.
     */
    static class SingletonHolder {
        private static final PhoneApConfig instance = new PhoneApConfig();
    }
}
