/*
 * Runs device-info probes on the shared ThreadPool, either once or at a fixed rate, and filters
 * the replies into a per-discoverer list before passing new devices to a DiscoveryListenerAdapter.
 * startDiscover always stops the earlier round first, and stopDiscover cancels the scheduled task,
 * the pending CoAP request and the adapter. Every state change runs under the instance lock. The
 * reply callback checks that its adapter is still the current one, so replies from an earlier
 * round are dropped.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.business.devicecenter.api.add.AwssVersion;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.channel.coap.request.CoapRequestPayload;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPConstant;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Finds the devices on the phone's local network: a multicast device-info query, answered by each
 * device. Each device is reported once, the first time it answers. With repeat the query is sent
 * again every few seconds until stopDiscover, so devices that join later are found too.
 */
public class LocalDeviceDiscoverer extends DeviceDiscoverer {
    private static final String TAG = "AWSS-LocalDeviceDiscoverer";
    /**
     * The IPv4 All CoAP Nodes multicast group on CoAP port 5683, with the query path; probe also
     * sets port 5683 and the multicast flag.
     */
    static final String DISCOVERY_URI = "224.0.1.187:5683/sys/device/info/get";
    /**
     * Seconds between repeated probes when repeat is set; the first probe runs at once, with an
     * initial delay of 0.
     */
    private static final long PERIOD_SECONDS = 3;

    private final boolean repeat;
    /**
     * Devices already reported, matched by productKey and deviceName. Neither stopDiscover nor
     * startDiscover clears it, so a device found in one round is not reported again in a later
     * round of the same discoverer.
     */
    private final List<DeviceInfo> devices = new ArrayList<>();
    private DiscoveryListenerAdapter listener;
    private Future task;
    private AlcsCoAPRequest request;
    /**
     * -1 means no request is outstanding with CoapClient.
     */
    private long requestId = -1;

    public LocalDeviceDiscoverer(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public synchronized void startDiscover(DiscoveryListenerAdapter listener) {
        // Clears the previous round's task, request and adapter; canceling that adapter drops its
        // results still in flight.
        stopDiscover();
        ALog.d(TAG, "startDiscover repeat=" + repeat);
        this.listener = listener;
        Runnable probe = new Runnable() {
            @Override
            public void run() {
                probe();
            }
        };
        // A fixed-rate future when repeating, otherwise one submitted run; either is kept so that
        // stopDiscover can cancel it.
        task = repeat ? ThreadPool.scheduleAtFixedRate(probe, 0, PERIOD_SECONDS, TimeUnit.SECONDS) : ThreadPool.submit(probe);
    }

    @Override
    public synchronized void stopDiscover() {
        if (task != null) {
            // cancel(true) also interrupts a probe that is running, and a canceled fixed-rate task
            // is not run again.
            task.cancel(true);
            task = null;
        }
        cancelProbe();
        if (listener != null) {
            listener.cancel();
            listener = null;
        }
    }

    /**
     * Shares the lock with startDiscover and stopDiscover; after stopDiscover the listener is
     * null, so a probe that runs late returns without sending anything.
     */
    private synchronized void probe() {
        if (listener == null) {
            return;
        }
        // Each repeat replaces the previous probe: the old request is canceled before the new one
        // is built, so at most one request is tracked.
        cancelProbe();
        CoapRequestPayload payload = new CoapRequestPayload().new Builder()
                .version("1.0")
                .params(new HashMap<String, Object>())
                .method("device.info.get")
                .build();
        // Non-confirmable, as CoAP multicast requests are.
        request = new AlcsCoAPRequest(AlcsCoAPConstant.Code.GET, AlcsCoAPConstant.Type.NON);
        request.setPayload(payload.toString());
        request.setMulticast(1);
        request.setDestinationPort(5683);
        request.setURI(DISCOVERY_URI);
        // This round's adapter is captured so that onReply can tell whether the round is still
        // current when a reply arrives.
        final DiscoveryListenerAdapter target = listener;
        requestId = CoapClient.getInstance().sendRequest(request, new IAlcsCoAPReqHandler() {
            @Override
            public void onReqComplete(AlcsCoAPContext context, int code, AlcsCoAPResponse response) {
                onReply(target, response);
            }
        });
    }

    /**
     * Every caller (stopDiscover, probe) holds the instance lock. Cancels both the request object
     * and the client's record of it, then resets both fields, so a second call does nothing.
     */
    private void cancelProbe() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (requestId != -1) {
            CoapClient.getInstance().cancelRequest(requestId);
            requestId = -1;
        }
    }

    /**
     * Runs from the CoAP client's reply callback. Parsing happens without the lock; only the
     * listener check and the list update take it, and the adapter is called after the lock is
     * released.
     */
    private void onReply(DiscoveryListenerAdapter target, AlcsCoAPResponse response) {
        if (response == null || TextUtils.isEmpty(response.getPayloadString())) {
            return;
        }
        DeviceInfo info;
        try {
            // The reply's data is read as a string map and handed to DeviceInfoParser; a payload
            // that is not JSON of this shape throws, and the reply is only logged.
            CoapResponsePayload<Map<String, String>> reply = JSONObject.parseObject(response.getPayloadString(),
                    new TypeReference<CoapResponsePayload<Map<String, String>>>() {
                    }.getType());
            info = reply == null ? null : DeviceInfoParser.parse(reply.data);
        } catch (Exception e) {
            ALog.w(TAG, "device info parse failed " + e);
            return;
        }
        // Replies that DeviceInfo does not accept as valid are dropped without logging.
        if (info == null || !info.isValid()) {
            return;
        }
        // Devices that give no awss version get an empty AwssVersion, so the reported info never
        // carries a null awssVer.
        if (info.awssVer == null) {
            info.awssVer = new AwssVersion();
        }
        synchronized (this) {
            // A reply to a probe of an earlier round, or one arriving after stopDiscover, finds a
            // different or null listener and is dropped.
            if (listener != target) {
                return;
            }
            // Linear scan: with device A/x already in the list, a second reply from A/x returns
            // here, while a reply from A/y is added.
            for (DeviceInfo known : devices) {
                if (StringHelper.isEqual(known.productKey, info.productKey)
                        && StringHelper.isEqual(known.deviceName, info.deviceName)) {
                    return;
                }
            }
            devices.add(info);
        }
        ALog.i(TAG, "found device " + info.productKey + "/" + info.deviceName);
        // Called outside the lock; the adapter reposts the result and drops it if it is canceled
        // in the meantime.
        target.onDeviceFound(DiscoveryType.LOCAL_ONLINE_DEVICE, Collections.singletonList(info));
    }
}
