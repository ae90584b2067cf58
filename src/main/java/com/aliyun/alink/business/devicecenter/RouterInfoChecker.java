/*
 * Finds out whether the current Wi-Fi gateway is a router device and caches the answer against the
 * access point's BSSID in this singleton. getRouterInfo replies from that cache or hands a
 * RouterInfoRequestTask to the executor, and RouterReqHandler fills the cache on a router reply. A
 * delayed message 4096 on a main-looper handler ends a check after ten seconds through
 * cancelCheck.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.utils.WifiManagerUtil;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.tools.ALog;

public class RouterInfoChecker {

    RouterCheckHandler handler = null;
    DeviceInfo routerInfo = null;
    AlcsCoAPRequest coapRequest = null;
    /**
     * -1 here, like a null coapRequest, means there is no request to cancel.
     */
    long requestId = -1;
    /**
     * True while a check is in flight; cancelCheck, the cache-hit path and a successful reply
     * clear it.
     */
    boolean checkingRouterSupport = false;
    String checkedBssid = null;

    /**
     * The handler is bound to the main looper here, on whichever thread first builds the checker,
     * so a check started at once from a background thread finds it.
     */
    private RouterInfoChecker() {
        new HandlerInitTask(this).run();
    }

    public static RouterInfoChecker getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        private static final RouterInfoChecker instance = new RouterInfoChecker();
    }

    public String getGatewayIp() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        DhcpInfo dhcpInfo = ((WifiManager) context.getApplicationContext().getSystemService("wifi")).getDhcpInfo();
        // formatIpAddress reads the int lowest byte first, so a gateway of 0x0101A8C0 prints as
        // 192.168.1.1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Formatter.formatIpAddress(dhcpInfo.gateway);
        }
        return IpUtils.longToIp(dhcpInfo.gateway);
    }

    public String getCurrentBssid() {
        WifiInfo connectionInfo = new WifiManagerUtil(getContext()).getConnectionInfo();
        if (connectionInfo != null) {
            return connectionInfo.getBSSID();
        }
        return null;
    }

    private Context getContext() {
        return ContextHolder.getInstance().getAppContext();
    }

    public void getRouterInfo(ResultCallback<DeviceInfo> callback) {
        // A second call without a callback is dropped while a check runs; a call with a callback
        // restarts the check.
        if (this.checkingRouterSupport && callback == null) {
            ALog.d("AWSS-RouterUtils", "getRouterInfo checkRouterAPSupport isCheckingRouterSupport=true.");
            return;
        }
        cancelCheck();
        this.checkingRouterSupport = true;
        // It is a cache hit only when the BSSID matches the one recorded on the last successful
        // reply; the callback then gets the stored info at once.
        if (isSameAsCheckedRouter() && this.routerInfo != null) {
            if (callback != null) {
                callback.onResult(true, this.routerInfo);
            }
            this.checkingRouterSupport = false;
            return;
        }
        this.routerInfo = null;
        String gatewayIp = getGatewayIp();
        boolean isEmpty = TextUtils.isEmpty(gatewayIp);
        this.handler.removeMessages(4096);
        // The request runs on the executor, so this method returns before any reply arrives.
        TaskExecutor.execute(new RouterInfoRequestTask(this, isEmpty, gatewayIp, callback));
        // the check is cancelled if no answer arrives within 10 seconds
        this.handler.sendEmptyMessageDelayed(4096, 10000);
    }

    final void cancelCheck() {
        // Removing the pending timeout first keeps a stale 4096 message from cancelling a later
        // check.
        this.handler.removeMessages(4096);
        this.checkingRouterSupport = false;
        cancelRequest(this.coapRequest, this.requestId);
    }

    public boolean isSameAsCheckedRouter() {
        boolean result = false;
        String currentBssid = getCurrentBssid();
        // False when nothing has been checked yet, or when the phone is on another access point or
        // on none.
        if (!TextUtils.isEmpty(this.checkedBssid) && this.checkedBssid.equals(currentBssid)) {
            result = true;
        }
        ALog.d("AWSS-RouterUtils", "isCurrentWifiSameWithCheckRAPWifi result=" + result + ", currentBSsid=" + currentBssid + ", checkRAPBSsid=" + this.checkedBssid);
        return result;
    }

    private void cancelRequest(AlcsCoAPRequest alcsCoAPRequest, long id) {
        if (alcsCoAPRequest != null) {
            alcsCoAPRequest.cancel();
        }
        if (id != -1) {
            CoapRequestManager.getInstance().cancelRequest(id);
        }
    }

    class RouterCheckHandler extends Handler {
        public RouterCheckHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            // 4096 is the timeout posted by getRouterInfo; when it fires, the check is torn down
            // without calling the callback.
            switch (message.what) {
                case 4096:
                    RouterInfoChecker.this.cancelCheck();
                default:
            }
        }
    }
}
