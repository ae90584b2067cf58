/*
 * Gives the phone-AP provisioning flow one process-wide instance for reaching the shared CoAP
 * endpoint. Device-info handlers are registered on a path that initAlcsCoap can change. The
 * response-handler, subscribe, request and cancel methods forward to CoapClient, so they share its
 * subscriptions and its fixed notify path.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAP;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;

/**
 * The phone-AP flow's view of the CoAP endpoint, on the same client as CoapClient.
 */
public class AlcsPal {
    private static final AlcsPal instance = new AlcsPal();

    /**
     * The resource the device-info handlers serve; set by initAlcsCoap.
     */
    private String deviceInfoPath = CoapClient.DEVICE_NOTIFY_PATH;

    private AlcsPal() {
    }

    public static AlcsPal getInstance() {
        return instance;
    }

    /**
     * Only path is kept. Call this before addAwssDeviceinfo: add and remove both use whatever path
     * is current, so changing it in between makes the remove unregister from a different resource.
     */
    public void initAlcsCoap(String name, String path) {
        deviceInfoPath = path;
    }

    public void addAwssDeviceinfo(IAlcsCoAPResHandler handler) {
        if (handler != null) {
            AlcsCoAP.getInstance().registerResource(deviceInfoPath, handler);
        }
    }

    /**
     * Removes a handler added by addAwssDeviceinfo. Null does nothing.
     */
    public void removeAwssDeviceinfo(IAlcsCoAPResHandler handler) {
        if (handler != null) {
            AlcsCoAP.getInstance().unregisterResource(deviceInfoPath, handler);
        }
    }

    /**
     * Goes through CoapClient.subscribe, so a second call for the same uri cancels the first
     * observe; the returned id can later be passed to cacelCoapRequest.
     */
    public long sendAwssGetWifiListRequestByCoap(String payload, String uri, IAlcsCoAPReqHandler handler) {
        return CoapClient.getInstance().subscribe(payload, uri, handler);
    }

    public void unsubscribeAwssGetWifiListRequestByCoap(String payload, String uri) {
        CoapClient.getInstance().unsubscribe(payload, uri);
    }

    public long sendCoapRequest(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler) {
        return CoapClient.getInstance().sendRequest(request, handler);
    }

    /**
     * The listener hears the devices' reports (device-info notifications).
     */
    public void registerResponseHandler(IAlcsCoAPResHandler listener) {
        CoapClient.getInstance().registerResponseHandler(listener);
    }

    public void unregisterResponseHandler(IAlcsCoAPResHandler listener) {
        CoapClient.getInstance().unregisterResponseHandler(listener);
    }

    public void cacelCoapRequest(long id) {
        CoapClient.getInstance().cancelRequest(id);
    }
}
