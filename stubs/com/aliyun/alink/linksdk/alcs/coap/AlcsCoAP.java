// Replacement for the ALCS CoAP library's endpoint on the phone: message ids, pending requests and
// their reply handlers, observe relations, and the resources the phone serves (path -> handlers).
// Its transport is the in-process LAN stand-in (standin.Lan): no packet goes to the addresses the
// requests name.
package com.aliyun.alink.linksdk.alcs.coap;

import com.aliyun.alink.linksdk.tools.ALog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.Lan;

public final class AlcsCoAP {

    private static final String TAG = "AlcsCoAP";
    private static final AlcsCoAP INSTANCE = new AlcsCoAP();

    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, List<IAlcsCoAPResHandler>> resources = new ConcurrentHashMap<>();

    private static final class Pending {
        final AlcsCoAPRequest request;
        final IAlcsCoAPReqHandler handler;
        final boolean keep;

        Pending(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler, boolean keep) {
            this.request = request;
            this.handler = handler;
            this.keep = keep;
        }
    }

    private AlcsCoAP() {
        Lan.listen(this::onRequest);
    }

    public static AlcsCoAP getInstance() {
        return INSTANCE;
    }

    /** Sends a request; every reply goes to handler until cancelMessage. Returns the message id. */
    public long sendRequest(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler) {
        return send(request, handler, false);
    }

    /** Sends an observe request: the reply and every later notification go to handler. */
    public long observe(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler) {
        return send(request, handler, true);
    }

    private long send(AlcsCoAPRequest request, IAlcsCoAPReqHandler handler, boolean observe) {
        final long id = nextId.getAndIncrement();
        // Unicast requests end with their reply; multicast and observe requests stay open.
        pending.put(id, new Pending(request, handler, observe || request.isMulticast()));
        ALog.d(TAG, "send id=" + id + " " + request);
        Lan.request(id, request.getURI(), request.isMulticast(), observe, request.getPayloadString(),
                (from, payload) -> onReply(id, from, payload));
        return id;
    }

    private void onReply(long id, String from, String payload) {
        Pending p = pending.get(id);
        if (p == null || p.request.isCanceled()) {
            return;
        }
        if (!p.keep) {
            pending.remove(id);
        }
        if (p.handler != null) {
            p.handler.onReqComplete(new AlcsCoAPContext(from, p.request.getDestinationPort()), 0, new AlcsCoAPResponse(payload));
        }
    }

    /** Drops a request or observe relation; no reply reaches its handler afterwards. */
    public void cancelMessage(long id) {
        pending.remove(id);
        Lan.forget(id);
    }

    public void registerResource(String path, IAlcsCoAPResHandler handler) {
        List<IAlcsCoAPResHandler> handlers = resources.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void unregisterResource(String path, IAlcsCoAPResHandler handler) {
        List<IAlcsCoAPResHandler> handlers = resources.get(path);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }

    private void onRequest(String from, String path, String payload) {
        List<IAlcsCoAPResHandler> handlers = resources.get(path);
        if (handlers == null) {
            return;
        }
        AlcsCoAPRequest request = new AlcsCoAPRequest(AlcsCoAPConstant.Code.POST, AlcsCoAPConstant.Type.NON);
        request.setURI(from + ":5683" + path);
        request.setPayload(payload);
        for (IAlcsCoAPResHandler handler : handlers) {
            handler.onRecRequest(new AlcsCoAPContext(from, 5683), request);
        }
    }
}
