// Stand-in for the push server: registers devices (giving each a push device id), binds and
// unbinds a device id to the caller's identity (/uc/bindPushChannel, /uc/unbindPushChannel), and
// delivers a notification or message to a device id only while it is bound.
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushWorld {

    /** A registered device's connection: the server hands it each push for that device. */
    public interface Channel {
        void deliver(Map<String, String> push);
    }

    private static final Map<String, Channel> DEVICES = new ConcurrentHashMap<>();
    /** device id -> identity it is bound to. */
    private static final Map<String, String> BOUND = new ConcurrentHashMap<>();

    private PushWorld() {
    }

    /** Registers a device (again, when deviceId is a known one); returns its push device id. */
    public static String register(String deviceId, String authCode, Channel channel) {
        String id = deviceId != null && DEVICES.containsKey(deviceId)
                ? deviceId : UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        DEVICES.put(id, channel);
        return id;
    }

    /** The identity a device id is bound to, or null. */
    public static String boundTo(String deviceId) {
        return deviceId == null ? null : BOUND.get(deviceId);
    }

    /**
     * Sends a push to a device id: type "notification" (title, body = summary, extraMap JSON) or
     * "message" (title, body = content). Returns false, delivering nothing, unless the device is bound.
     */
    public static boolean send(String deviceId, String type, String title, String body, JSONObject extraMap) {
        Channel channel = deviceId == null ? null : DEVICES.get(deviceId);
        if (channel == null || !BOUND.containsKey(deviceId)) {
            return false;
        }
        Map<String, String> push = new HashMap<>();
        push.put("type", type);
        push.put("messageId", UUID.randomUUID().toString().substring(0, 8));
        push.put("title", title);
        push.put("body", body);
        push.put("extraMap", extraMap == null ? "{}" : extraMap.toString());
        channel.deliver(push);
        return true;
    }

    static void install() {
        Cloud.route("/uc/bindPushChannel", request -> {
            String deviceId = String.valueOf(request.params.get("deviceId"));
            if (request.identity == null) {
                return Cloud.Answer.error(401, "identityId is empty");
            }
            if (!DEVICES.containsKey(deviceId)) {
                return Cloud.Answer.error(460, "push deviceId not registered: " + deviceId);
            }
            BOUND.put(deviceId, request.identity);
            return Cloud.Answer.ok(answer(request, deviceId));
        });
        Cloud.route("/uc/unbindPushChannel", request -> {
            String deviceId = String.valueOf(request.params.get("deviceId"));
            if (request.identity == null || !request.identity.equals(BOUND.get(deviceId))) {
                return Cloud.Answer.error(460, "push deviceId not bound to this account: " + deviceId);
            }
            BOUND.remove(deviceId);
            return Cloud.Answer.ok(answer(request, deviceId));
        });
    }

    private static Map<String, Object> answer(Cloud.Request request, String deviceId) {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("deviceType", request.params.get("deviceType"));
        data.put("identityId", request.identity);
        return data;
    }
}
