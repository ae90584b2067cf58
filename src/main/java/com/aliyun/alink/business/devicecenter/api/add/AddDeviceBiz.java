/*
 * Drives one add-device procedure as a singleton state machine. startAddDevice resets to IDLE,
 * runs a pre-check and moves to PREPARED; toggleProvision moves to PROVISIONING, picks a strategy
 * from the link type and arms a timeout; finish moves to FINISHED. Each toggleProvision creates a
 * fresh StrategyCallback and stores it in current. finish accepts a result only from that exact
 * callback, so the strategy's result, a startConfig failure and the timeout race, and only the
 * first reaches onProvisionedResult. stopRunning clears current, cancels the timer and stops the
 * strategy, which silences any pending result.
 */
package com.aliyun.alink.business.devicecenter.api.add;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.ConfigCallback;
import com.aliyun.alink.business.devicecenter.ConfigStrategyFactory;
import com.aliyun.alink.business.devicecenter.ContextHolder;
import com.aliyun.alink.business.devicecenter.DeviceConfigParams;
import com.aliyun.alink.business.devicecenter.DeviceStrategy;
import com.aliyun.alink.business.devicecenter.NetworkTypeUtils;
import com.aliyun.alink.business.devicecenter.ProvisionResult;
import com.aliyun.alink.business.devicecenter.RouterInfoChecker;
import com.aliyun.alink.business.devicecenter.TimeoutTimer;
import com.aliyun.alink.business.devicecenter.WifiSsidUtil;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.config.model.DCType;
import com.aliyun.alink.business.devicecenter.utils.WifiManagerUtil;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * The add-device procedure: setDevice (and setAliProvisionMode), startAddDevice (pre-check),
 * toggleProvision (the strategy for the link type, with the router's ssid and password), and one
 * onProvisionedResult per toggleProvision: the strategy's result, or a failure on timeout.
 * stopAddDevice ends it without a result.
 */
public class AddDeviceBiz {
    private static final String TAG = "AWSS-AddDeviceBiz";
    /**
     * onProvisionPrepare: the router's ssid and password are wanted.
     */
    public static final int PREPARE_TYPE_WIFI = 1;
    /**
     * Used when toggleProvision gets a timeout of zero or less, so both 0 and -5 become 60000 ms.
     */
    private static final int DEFAULT_TIMEOUT_MS = 60000;

    /**
     * Created eagerly, so getInstance always returns this one object and every caller shares its
     * state.
     */
    private static final AddDeviceBiz instance = new AddDeviceBiz();

    private DeviceInfo deviceInfo = null;
    /**
     * Kept apart from deviceInfo because setDevice only overwrites it when the device names a link
     * type; setAliProvisionMode followed by setDevice with an empty linkType keeps the mode.
     */
    private String linkType = null;
    private IAddDeviceListener listener = null;
    /**
     * Set by toggleProvision; stopStrategy takes it out under the lock before stopping it, so this
     * field leads to at most one stopConfig per strategy.
     */
    private DeviceStrategy strategy = null;
    private AddDeviceState state = AddDeviceState.IDLE;
    /**
     * The callback of the running toggleProvision. Results for any other callback are dropped.
     */
    private ConfigCallback current = null;
    private TimeoutTimer timeoutTimer = null;

    private AddDeviceBiz() {
    }

    public static AddDeviceBiz getInstance() {
        return instance;
    }

    /**
     * Keeps the device. Its linkType, when given, becomes the link type.
     */
    public synchronized void setDevice(DeviceInfo deviceInfo) {
        ALog.d(TAG, "setDevice " + deviceInfo);
        this.deviceInfo = deviceInfo;
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.linkType)) {
            this.linkType = deviceInfo.linkType;
        }
    }

    public synchronized void setAliProvisionMode(String linkType) {
        ALog.d(TAG, "setAliProvisionMode " + linkType);
        this.linkType = linkType;
    }

    /**
     * Pre-check: a device is set and the phone is on Wi-Fi. Then onProvisionPrepare asks for the
     * router's ssid and password.
     */
    public void startAddDevice(Context context, IAddDeviceListener listener) {
        ALog.d(TAG, "startAddDevice");
        ContextHolder.getInstance().setContext(context);
        // Built here, on the main thread, so its handler exists before a worker uses it.
        RouterInfoChecker.getInstance();
        // Clears current first, so finish drops a result still pending from an earlier run instead
        // of passing it to the new listener.
        stopRunning();
        synchronized (this) {
            this.listener = listener;
            state = AddDeviceState.IDLE;
        }
        DCErrorCode error = null;
        if (deviceInfo == null) {
            error = DCErrorCode.PARAMS_ERROR().setMsg("deviceInfo=null");
        } else if (!NetworkTypeUtils.isWiFi(context)) {
            error = DCErrorCode.NETWORK_ERROR().setMsg("wifiNotConnected");
        }
        // With no listener the state stays IDLE, so a later toggleProvision is refused.
        if (listener == null) {
            return;
        }
        if (error != null) {
            listener.onPreCheck(false, error);
            return;
        }
        listener.onPreCheck(true, DCErrorCode.SUCCESS());
        // PREPARED is the only state toggleProvision accepts.
        state = AddDeviceState.PREPARED;
        listener.onProvisionPrepare(PREPARE_TYPE_WIFI);
    }

    /**
     * Starts the strategy for the link type with the router's ssid and password. timeout in ms
     * (0: 60 s).
     */
    public void toggleProvision(String ssid, String password, int timeout) {
        ALog.d(TAG, "toggleProvision ssid=" + ssid + ", timeout=" + timeout);
        final IAddDeviceListener l;
        final DeviceInfo device;
        // A new callback for each call; finish compares its identity against current.
        final ConfigCallback callback = new StrategyCallback();
        synchronized (this) {
            if (listener == null || state != AddDeviceState.PREPARED || deviceInfo == null) {
                ALog.w(TAG, "toggleProvision before a passed startAddDevice, state=" + state);
                return;
            }
            l = listener;
            device = deviceInfo;
            // Set before startConfig runs, so a result delivered during startConfig itself is
            // still accepted.
            current = callback;
            state = AddDeviceState.PROVISIONING;
        }
        DeviceConfigParams params = new DeviceConfigParams();
        params.productKey = device.productKey;
        params.deviceName = device.deviceName;
        params.linkType = linkType;
        params.ssid = ssid;
        params.password = password;
        params.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;

        DCType dcType = toDCType(linkType);
        // toDCType gives null for an unset or unknown link type, such as "softAp", which ends in
        // PARAMS_ERROR below without onProvisioning being called.
        DeviceStrategy deviceStrategy = dcType == null ? null : new ConfigStrategyFactory().getStrategy(dcType);
        if (deviceStrategy == null) {
            finish(callback, false, device, DCErrorCode.PARAMS_ERROR().setMsg("linkType not supported: " + linkType));
            return;
        }
        synchronized (this) {
            // Stored so that stopStrategy, called from finish, the timeout or stopAddDevice, can
            // stop it.
            strategy = deviceStrategy;
        }
        l.onProvisioning();
        // Armed before startConfig, so a strategy that never answers still ends with TIMEOUT after
        // params.timeout ms.
        getTimeoutTimer().startTimeout(params.timeout);
        try {
            deviceStrategy.startConfig(callback, params);
        } catch (Exception e) {
            ALog.w(TAG, "startConfig exception=" + e);
            // Reported only if current is still this callback; finish also cancels the timer and
            // stops the strategy.
            finish(callback, false, device, DCErrorCode.SDK_ERROR().setMsg("startConfig exception: " + e));
        }
    }

    /**
     * Stops the running provisioning. No result follows.
     */
    public void stopAddDevice() {
        ALog.d(TAG, "stopAddDevice");
        // Because current becomes null, no onProvisionedResult follows, even if the strategy or
        // the timer fires later.
        stopRunning();
        synchronized (this) {
            // Clearing the listener also makes toggleProvision refuse until startAddDevice runs
            // again.
            listener = null;
            state = AddDeviceState.IDLE;
        }
    }

    public String getCurrentSsid(Context context) {
        return WifiSsidUtil.getCurrentSsid(context);
    }

    /**
     * The band of the current Wi-Fi: "2.4G", "5G", or "unknown" (also when not on Wi-Fi).
     */
    public String getWifiType(Context context) {
        WifiInfo info = new WifiManagerUtil(context).getConnectionInfo();
        // Missing connection info counts as frequency 0 and gives "unknown". For example, 2437 MHz
        // gives "2.4G", 5180 MHz gives "5G", and exactly 5900 gives "unknown".
        int frequency = info == null ? 0 : info.getFrequency();
        if (frequency >= 2400 && frequency < 2500) {
            return "2.4G";
        }
        if (frequency >= 4900 && frequency < 5900) {
            return "5G";
        }
        return "unknown";
    }

    public int getWifiRssid(Context context) {
        WifiInfo info = new WifiManagerUtil(context).getConnectionInfo();
        // Also 0 when no connection info is available, so 0 is not proof of a reading.
        return info == null ? 0 : info.getRssi();
    }

    public synchronized AddDeviceState getProcedureState() {
        return state;
    }

    private static DCType toDCType(String linkType) {
        if (LinkType.ALI_ROUTER_AP.getName().equals(linkType)) {
            return DCType.AlibabaRouterAp;
        }
        if (LinkType.ALI_BROADCAST.getName().equals(linkType)) {
            return DCType.AlibabaBroadcast;
        }
        if (LinkType.ALI_PHONE_AP.getName().equals(linkType)) {
            return DCType.AlibabaPhoneAp;
        }
        return null;
    }

    private synchronized TimeoutTimer getTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new TimeoutTimer(new TimeoutTimer.TimeoutListener() {
                @Override
                public void onTimout() {
                    final ConfigCallback callback;
                    final DeviceInfo device;
                    // Reads current and the device together under the lock, so both come from the
                    // same moment.
                    synchronized (AddDeviceBiz.this) {
                        callback = current;
                        device = deviceInfo;
                    }
                    // Null means the run already finished or was stopped, so this timeout is
                    // ignored.
                    if (callback == null) {
                        return;
                    }
                    ALog.w(TAG, "provision timeout");
                    // The strategy stops right away, but the failure is posted and checked again
                    // in finish. If a result or a new toggleProvision replaced current in the
                    // meantime, this timeout is dropped.
                    stopStrategy();
                    ContextHolder.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            finish(callback, false, device, DCErrorCode.TIMEOUT().setMsg("provisionTimeout"));
                        }
                    });
                }
            });
        }
        return timeoutTimer;
    }

    /**
     * Reports the result of the running toggleProvision once; later or stale results are dropped.
     */
    private void finish(ConfigCallback callback, boolean success, DeviceInfo info, DCErrorCode errorCode) {
        IAddDeviceListener l;
        synchronized (this) {
            // Example: run A times out and toggleProvision then starts run B. A's late result
            // carries A's callback, which differs from current, so it is dropped.
            if (callback == null || callback != current) {
                ALog.d(TAG, "result dropped, success=" + success);
                return;
            }
            // Clearing current makes this the only result of the run; a second call with the same
            // callback fails the check above.
            current = null;
            state = AddDeviceState.FINISHED;
            l = listener;
        }
        getTimeoutTimer().cancelTimeout();
        stopStrategy();
        ALog.i(TAG, "onProvisionedResult success=" + success + ", deviceInfo=" + info + ", error=" + errorCode);
        // Called after the lock is released, so the listener never runs while holding it.
        if (l != null) {
            l.onProvisionedResult(success, info, errorCode);
        }
    }

    private void stopRunning() {
        synchronized (this) {
            current = null;
        }
        getTimeoutTimer().cancelTimeout();
        stopStrategy();
    }

    private void stopStrategy() {
        DeviceStrategy s;
        synchronized (this) {
            // Swapping the field to null under the lock lets only one caller get the strategy;
            // stopConfig then runs outside the lock.
            s = strategy;
            strategy = null;
        }
        if (s != null) {
            s.stopConfig();
        }
    }

    /**
     * The strategy's result, on the main thread.
     */
    private final class StrategyCallback implements ConfigCallback {
        @Override
        public void onResult(ProvisionResult result) {
            // On success the device from the result is reported; on failure, the device given to
            // setDevice is reported.
            finish(this, result.success, result.success ? result.deviceInfo : deviceInfo, result.errorCode);
        }
    }
}
