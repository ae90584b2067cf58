// Stand-in for the local network (Wi-Fi LAN and the phone's hotspot) the phone's CoAP endpoint
// talks over. No packet leaves the process: a request to "host:port/path" reaches the stand-in
// node at that address, in this process, and the node's services answer it from what was sent.
//
// Nodes: the router (address = its "gateway") and every entry of devices.json that has an
// "address" (a device not on any network has none; give it one when it joins: the hotspot's
// 192.168.43.x or the router's 192.168.1.x). Devices.json's live objects are the nodes' state.
//
// World side (DeviceWorld, PhoneApWorld, ...):
//   Lan.serve(path, service)     adds a service for a resource path that every node answers through;
//                                the path may hold "{pk}" and "{dn}" for the node's own productKey and
//                                deviceName ("/sys/{pk}/{dn}/awss/device/switchap"). Several services
//                                may serve one path: the first non-null answer is the node's reply,
//                                null means the node stays silent.
//   Lan.notifyPhone(node, path, payload)   a node's request to a resource the phone serves (e.g. the
//                                device-info notification "/sys/awss/device/info/notify").
//   Lan.publish(node, path, payload)       a notification to the phones observing node's path.
//   Lan.later(ms, runnable)      runs world work on the network thread after ms (a device joining...).
//   Lan.address(node)            a node's address.
// Phone side (the CoAP endpoint replacement, com.aliyun.alink.linksdk.alcs.coap.AlcsCoAP):
//   Lan.listen(phone)            where node requests to the phone arrive.
//   Lan.request(id, uri, multicast, observe, payload, receiver)   sends; each node's answer comes to
//                                receiver.receive(fromAddress, payload) on the network thread. A
//                                multicast host (a.b.c.255, 255.255.255.255, 224.0.1.187) reaches
//                                every node of that subnet (or all nodes); 255.255.255.255 is also
//                                heard by devices on no network (the air: waiting for provisioning,
//                                their node has no "address"). observe keeps the relation
//                                for publish() until forget(id).
// Everything is delivered on one network thread, a few milliseconds later, as datagrams would be.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class Lan {

    /** A node's answer to one request on a path; null = no answer. */
    public interface Service {
        String answer(JSONObject node, String payload);
    }

    /** Receives the answers to one request. */
    public interface Receiver {
        void receive(String fromAddress, String payload);
    }

    /** The phone's CoAP endpoint: requests nodes send to the phone's resources. */
    public interface Phone {
        void onRequest(String fromAddress, String path, String payload);
    }

    private static final long DELAY_MS = 5;
    /** The broadcast address: also heard by devices that are on no network yet (waiting for provisioning). */
    private static final String AIR = "255.255.255.255";
    private static final Map<String, List<Service>> SERVICES = new ConcurrentHashMap<>();
    private static final Map<Long, Observation> OBSERVATIONS = new ConcurrentHashMap<>();
    private static volatile Phone phone;
    private static final ScheduledExecutorService NET = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "standin-lan");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final class Observation {
        final String address;
        final String path;
        final Receiver receiver;

        Observation(String address, String path, Receiver receiver) {
            this.address = address;
            this.path = path;
            this.receiver = receiver;
        }
    }

    static {
        // The worlds install their services with the cloud's routes.
        try {
            Class.forName("standin.Cloud");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Lan() {
    }

    public static void serve(String path, Service service) {
        SERVICES.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(service);
    }

    public static void listen(Phone listener) {
        phone = listener;
    }

    public static String address(JSONObject node) {
        return node.optString("address", node.optString("gateway", ""));
    }

    /** The router and every device with an address. */
    public static List<JSONObject> nodes() {
        List<JSONObject> nodes = new ArrayList<>();
        JSONObject router = Devices.router();
        if (router != null) {
            nodes.add(router);
        }
        for (JSONObject device : Devices.all()) {
            if (!device.optString("address").isEmpty()) {
                nodes.add(device);
            }
        }
        return nodes;
    }

    public static void later(long ms, Runnable runnable) {
        NET.schedule(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /** The router and every device, with or without an address: what hears a broadcast on the air. */
    private static List<JSONObject> air() {
        List<JSONObject> nodes = new ArrayList<>();
        JSONObject router = Devices.router();
        if (router != null) {
            nodes.add(router);
        }
        nodes.addAll(Devices.all());
        return nodes;
    }

    /** Sends a request; see the top of this file. */
    public static void request(long id, String uri, boolean multicast, boolean observe, String payload, Receiver receiver) {
        int slash = uri == null ? -1 : uri.indexOf('/');
        if (slash < 0) {
            return;
        }
        String host = uri.substring(0, slash);
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        String path = uri.substring(slash);
        final String target = host;
        later(DELAY_MS, () -> {
            for (JSONObject node : AIR.equals(target) && multicast ? air() : nodes()) {
                String address = address(node);
                if (!address.isEmpty() ? !reaches(target, multicast, address) : !(AIR.equals(target) && multicast)) {
                    continue;
                }
                if (observe) {
                    OBSERVATIONS.put(id, new Observation(address, path, receiver));
                }
                String answer = answer(node, path, payload);
                if (answer != null) {
                    receiver.receive(address, answer);
                }
            }
        });
    }

    public static void forget(long id) {
        OBSERVATIONS.remove(id);
    }

    public static void publish(JSONObject node, String path, String payload) {
        String address = address(node);
        later(DELAY_MS, () -> {
            for (Observation observation : OBSERVATIONS.values()) {
                if (observation.address.equals(address) && observation.path.equals(path)) {
                    observation.receiver.receive(address, payload);
                }
            }
        });
    }

    public static void notifyPhone(JSONObject node, String path, String payload) {
        String address = address(node);
        later(DELAY_MS, () -> {
            Phone listener = phone;
            if (listener != null) {
                listener.onRequest(address, path, payload);
            }
        });
    }

    private static boolean reaches(String host, boolean multicast, String address) {
        if (address.isEmpty()) {
            return false;
        }
        if (host.equals(address)) {
            return true;
        }
        if (!multicast) {
            return false;
        }
        if ("255.255.255.255".equals(host) || "224.0.1.187".equals(host)) {
            return true;
        }
        return host.endsWith(".255") && address.startsWith(host.substring(0, host.length() - 3));
    }

    private static String answer(JSONObject node, String path, String payload) {
        List<Service> services = SERVICES.get(path);
        if (services == null) {
            String pk = node.optString("productKey");
            String dn = node.optString("deviceName");
            String own = "/" + pk + "/" + dn + "/";
            if (!pk.isEmpty() && path.contains(own)) {
                services = SERVICES.get(path.replace(own, "/{pk}/{dn}/"));
            }
        }
        if (services == null) {
            return null;
        }
        for (Service service : services) {
            String answer = service.answer(node, payload);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
