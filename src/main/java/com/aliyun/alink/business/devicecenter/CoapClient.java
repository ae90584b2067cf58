package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAP;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPRequest;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPResHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device center's CoAP client: requests, subscriptions and the handlers of device reports,
 * all on the one CoAP endpoint (AlcsPal and CoapRequestManager use it too).
 */
public class CoapClient {
    /**
     * The resource devices report to once they joined a network.
     */
    static final String DEVICE_NOTIFY_PATH = "/sys/awss/device/info/notify";

    private static final CoapClient instance = new CoapClient();

    /**
     * Subscribed URI to the id of its observe request.
     */
    private final Map<String, Long> subscriptions = new ConcurrentHashMap<>();

    private CoapClient() {
    }

    public static CoapClient getInstance() {
        return instance;
    }

    public long sendRequest(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler) {
        return AlcsCoAP.getInstance().sendRequest(request, handler);
    }

    public void registerResponseHandler(IAlcsCoAPResHandler handler) {
        if (handler != null) {
            AlcsCoAP.getInstance().registerResource(DEVICE_NOTIFY_PATH, handler);
        }
    }

    public void unregisterResponseHandler(IAlcsCoAPResHandler handler) {
        if (handler != null) {
            AlcsCoAP.getInstance().unregisterResource(DEVICE_NOTIFY_PATH, handler);
        }
    }

    /**
     * Observes uri: the reply and later notifications go to handler. An earlier subscription to
     * the same uri is dropped.
     */
    public long subscribe(String payload, String uri, IAlcsCoAPReqHandler handler) {
        unsubscribe(payload, uri);
        AlcsCoAPRequest request = AlcsCoAPRequest.newGet();
        request.setPayload(payload);
        request.setURI(uri);
        long id = AlcsCoAP.getInstance().observe(request, handler);
        subscriptions.put(uri, id);
        return id;
    }

    public void unsubscribe(String payload, String uri) {
        if (uri == null) {
            return;
        }
        Long id = subscriptions.remove(uri);
        if (id != null) {
            cancelRequest(id);
        }
    }

    public void cancelRequest(long id) {
        if (id != -1) {
            AlcsCoAP.getInstance().cancelMessage(id);
        }
    }
}
