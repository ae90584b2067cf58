// Stand-in for the far end of the MQTT channels: the mobile channel's broker (connect by app key,
// subscriptions, publishes looped back to the subscribers of their topic, requests answered by the
// cloud stand-in, account binding) and the device-side broker that device connections publish to
// (device logs recorded, Alink replies on the request's "_reply" topic). In process, no sockets.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChannelWorld {

    /** The client end of one connection: what the broker pushes to it. */
    public interface Link {
        void deliver(String topic, String payload);
    }

    private static final class Client {
        final Link link;
        final Set<String> filters = ConcurrentHashMap.newKeySet();
        String account;

        Client(Link link) {
            this.link = link;
        }
    }

    private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();
    private static final Map<String, Client> DEVICES = new ConcurrentHashMap<>();
    private static final List<JSONObject> DEVICE_LOGS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger MESSAGE_ID = new AtomicInteger();

    private ChannelWorld() {
    }

    /** Forgets every connection, subscription and recorded log. */
    public static void reset() {
        CLIENTS.clear();
        DEVICES.clear();
        DEVICE_LOGS.clear();
    }

    // ---------------- mobile channel ----------------

    public static Cloud.Answer connect(String clientId, String appkey, String authCode, Link link) {
        if (appkey == null || appkey.isEmpty()) {
            return Cloud.Answer.error(400, "appkey is empty");
        }
        CLIENTS.put(clientId, new Client(link));
        return Cloud.Answer.ok(clientId);
    }

    public static Cloud.Answer subscribe(String clientId, String topic) {
        Client client = CLIENTS.get(clientId);
        if (client == null) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (!validFilter(topic)) {
            return Cloud.Answer.error(400, "invalid topic: " + topic);
        }
        client.filters.add(topic);
        return Cloud.Answer.ok(topic);
    }

    public static Cloud.Answer unsubscribe(String clientId, String topic) {
        Client client = CLIENTS.get(clientId);
        if (client == null) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (!client.filters.remove(topic)) {
            return Cloud.Answer.error(404, "topic not subscribed: " + topic);
        }
        return Cloud.Answer.ok(topic);
    }

    /** Takes a publish and passes it on to every client subscribed to a filter matching its topic. */
    public static Cloud.Answer publish(String clientId, String topic, String payload) {
        if (!CLIENTS.containsKey(clientId)) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (topic == null || topic.isEmpty() || topic.contains("+") || topic.contains("#")) {
            return Cloud.Answer.error(400, "invalid publish topic: " + topic);
        }
        for (Client client : CLIENTS.values()) {
            for (String filter : client.filters) {
                if (matches(filter, topic)) {
                    client.link.deliver(topic, payload);
                    break;
                }
            }
        }
        JSONObject ack = new JSONObject();
        put(ack, "topic", topic);
        put(ack, "messageId", MESSAGE_ID.incrementAndGet());
        return Cloud.Answer.ok(ack);
    }

    /** A request on a topic: the cloud stand-in answers it as an API call to that path. */
    public static Cloud.Answer request(String clientId, String topic, String apiVersion, String payload) {
        if (!CLIENTS.containsKey(clientId)) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (topic == null || topic.isEmpty()) {
            return Cloud.Answer.error(400, "topic is empty");
        }
        Cloud.Request request = new Cloud.Request();
        request.path = topic;
        request.apiVersion = apiVersion;
        try {
            JSONObject params = new JSONObject(payload);
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.params.put(key, params.get(key));
            }
        } catch (Exception e) {
            return Cloud.Answer.error(400, "params are not a JSON object");
        }
        return Cloud.call(request);
    }

    public static Cloud.Answer bindAccount(String clientId, String account) {
        Client client = CLIENTS.get(clientId);
        if (client == null) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (account == null || account.isEmpty()) {
            return Cloud.Answer.error(400, "account is empty");
        }
        client.account = account;
        JSONObject data = new JSONObject();
        put(data, "account", account);
        put(data, "clientId", clientId);
        return Cloud.Answer.ok(data);
    }

    public static Cloud.Answer unbindAccount(String clientId) {
        Client client = CLIENTS.get(clientId);
        if (client == null) {
            return Cloud.Answer.error(404, "client not connected");
        }
        if (client.account == null) {
            return Cloud.Answer.error(404, "no account bound");
        }
        JSONObject data = new JSONObject();
        put(data, "account", client.account);
        client.account = null;
        return Cloud.Answer.ok(data);
    }

    /** MQTT topic filters: "+" is one whole level, "#" the last level and everything below. */
    static boolean validFilter(String filter) {
        if (filter == null || filter.isEmpty()) {
            return false;
        }
        String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }

    // ---------------- device connections ----------------

    /** A device connects with its productKey and deviceName; only devices of devices.json are known. */
    public static Cloud.Answer deviceConnect(String productKey, String deviceName, Link link) {
        if (Devices.byKey(productKey, deviceName) == null) {
            return Cloud.Answer.error(404, "device not found: " + productKey + "/" + deviceName);
        }
        DEVICES.put(productKey + "&" + deviceName, new Client(link));
        return Cloud.Answer.ok(null);
    }

    private static String ownTopics(String connectId) {
        String[] key = connectId.split("&", 2);
        return "/sys/" + key[0] + "/" + key[1] + "/";
    }

    public static Cloud.Answer deviceSubscribe(String connectId, String topic) {
        Client device = connectId == null ? null : DEVICES.get(connectId);
        if (device == null) {
            return Cloud.Answer.error(404, "device not connected");
        }
        if (topic == null || !topic.startsWith(ownTopics(connectId))) {
            return Cloud.Answer.error(403, "topic not permitted: " + topic);
        }
        device.filters.add(topic);
        return Cloud.Answer.ok(topic);
    }

    /**
     * A device publishes an Alink request {"id","method","params"} on its own topic. The cloud
     * answers on topic + "_reply" (if the device subscribed it): code 200 when the method is the
     * topic's, else 460. Logs posted by thing.log.post are recorded.
     */
    public static Cloud.Answer devicePublish(String connectId, String topic, String payload) {
        Client device = connectId == null ? null : DEVICES.get(connectId);
        if (device == null) {
            return Cloud.Answer.error(404, "device not connected");
        }
        if (topic == null || !topic.startsWith(ownTopics(connectId))) {
            return Cloud.Answer.error(403, "topic not permitted: " + topic);
        }
        JSONObject request;
        try {
            request = new JSONObject(payload);
        } catch (Exception e) {
            request = new JSONObject();
        }
        String method = request.optString("method");
        int code = !method.isEmpty() && topic.endsWith("/" + method.replace('.', '/')) ? 200 : 460;
        if (code == 200 && method.equals("thing.log.post")) {
            JSONArray entries = request.optJSONArray("params");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    put(entry, "topic", topic);
                    DEVICE_LOGS.add(entry);
                }
            }
        }
        String replyTopic = topic + "_reply";
        if (device.filters.contains(replyTopic)) {
            JSONObject reply = new JSONObject();
            put(reply, "id", request.opt("id"));
            put(reply, "code", code);
            put(reply, "data", new JSONObject());
            device.link.deliver(replyTopic, reply.toString());
        }
        return Cloud.Answer.ok(null);
    }

    /** The log entries devices posted, oldest first, each with the topic it came on. */
    public static List<JSONObject> deviceLogs() {
        return new ArrayList<>(DEVICE_LOGS);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
