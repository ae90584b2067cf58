// Stand-in world: the cloud's thing paths, computed from the stand-in device (Devices) with the
// request's iotId and keeping its state there. No auth type is needed. Every path takes the param
// iotId; an unknown iotId answers 404 "device not found".
//   /thing/info/get         -> {"iotId","productKey","deviceName"}
//   /thing/status/get       -> {"status": 1 online (joined the home network) | 3 offline}
//   /thing/properties/get   -> {name: value, ...}
//   /thing/properties/set   items {name: value} -> the properties after; 400 (nothing set) for a name the device lacks
//   /thing/service/invoke   identifier, args {..} -> {"identifier","output"}; 400 for a service the device lacks.
//                           A service {"identifier","toggles": name} flips that property 0/1 (output {name: new});
//                           any other service answers its args as output.
//   /thing/tsl/get          -> {"productKey","properties":[{"identifier","dataType"}],"events":[{"identifier"}],"services":[{"identifier"}]}
//   /thing/event/last/get   -> the device's last event {"identifier","params","time"}, or {}
// Notices to subscribe(iotId, listener): (iotId, "/thing/properties", {"iotId","items":{name: value}})
// on each property change, (iotId, "/thing/events", {"iotId","identifier","params","time"}) on each
// event the device raises (raiseEvent).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThingWorld {

    public static final String TOPIC_PROPERTIES = "/thing/properties";
    public static final String TOPIC_EVENTS = "/thing/events";

    /** Receives the notices of one device. */
    public interface Listener {
        void onNotify(String iotId, String topic, String data);
    }

    private static final class Subscription {
        final String iotId;
        final Listener listener;

        Subscription(String iotId, Listener listener) {
            this.iotId = iotId;
            this.listener = listener;
        }
    }

    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<>();

    private ThingWorld() {
    }

    static void install() {
        Cloud.route("/thing/info/get", request -> withDevice(request, device ->
                Cloud.Answer.ok(new JSONObject()
                        .put("iotId", device.optString("iotId"))
                        .put("productKey", device.optString("productKey"))
                        .put("deviceName", device.optString("deviceName")))));
        Cloud.route("/thing/status/get", request -> withDevice(request, device ->
                Cloud.Answer.ok(new JSONObject().put("status", device.optBoolean("provisioned") ? 1 : 3))));
        Cloud.route("/thing/properties/get", request -> withDevice(request, device ->
                Cloud.Answer.ok(snapshot(device))));
        Cloud.route("/thing/properties/set", request -> withDevice(request, device -> {
            JSONObject items = object(request.params.get("items"));
            JSONObject properties = snapshot(device);
            for (Iterator<String> names = items.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!properties.has(name)) {
                    return Cloud.Answer.error(400, "property not defined: " + name);
                }
            }
            return Cloud.Answer.ok(setProperties(device, items));
        }));
        Cloud.route("/thing/service/invoke", request -> withDevice(request, device -> {
            Object identifier = request.params.get("identifier");
            JSONObject service = service(device, identifier == null ? "" : identifier.toString());
            if (service == null) {
                return Cloud.Answer.error(400, "service not defined: " + identifier);
            }
            JSONObject output = object(request.params.get("args"));
            String toggles = service.optString("toggles");
            if (!toggles.isEmpty()) {
                int value = snapshot(device).optInt(toggles) == 0 ? 1 : 0;
                output = setProperties(device, new JSONObject().put(toggles, value));
            }
            return Cloud.Answer.ok(new JSONObject().put("identifier", identifier).put("output", output));
        }));
        Cloud.route("/thing/tsl/get", request -> withDevice(request, device -> {
            JSONArray properties = new JSONArray();
            JSONObject values = snapshot(device);
            for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                String name = names.next();
                properties.put(new JSONObject().put("identifier", name).put("dataType", dataType(values.opt(name))));
            }
            JSONArray events = new JSONArray();
            for (String event : identifiers(device.optJSONArray("events"))) {
                events.put(new JSONObject().put("identifier", event));
            }
            JSONArray services = new JSONArray();
            for (String service : identifiers(device.optJSONArray("services"))) {
                services.put(new JSONObject().put("identifier", service));
            }
            return Cloud.Answer.ok(new JSONObject().put("productKey", device.optString("productKey"))
                    .put("properties", properties).put("events", events).put("services", services));
        }));
        Cloud.route("/thing/event/last/get", request -> withDevice(request, device -> {
            synchronized (ThingWorld.class) {
                JSONObject last = device.optJSONObject("lastEvent");
                return Cloud.Answer.ok(new JSONObject(last == null ? "{}" : last.toString()));
            }
        }));
    }

    /** Subscribes listener to the notices of the device; false when no device has that iotId. */
    public static boolean subscribe(String iotId, Listener listener) {
        if (Devices.byIotId(iotId) == null) {
            return false;
        }
        SUBSCRIPTIONS.add(new Subscription(iotId, listener));
        return true;
    }

    public static void unsubscribe(String iotId, Listener listener) {
        for (Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.listener == listener && subscription.iotId.equals(iotId)) {
                SUBSCRIPTIONS.remove(subscription);
            }
        }
    }

    /** The device raises one of its events; false when it has no such event. */
    public static boolean raiseEvent(String iotId, String identifier, JSONObject params) {
        JSONObject device = Devices.byIotId(iotId);
        if (device == null || !identifiers(device.optJSONArray("events")).contains(identifier)) {
            return false;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("iotId", iotId);
            event.put("identifier", identifier);
            event.put("params", params == null ? new JSONObject() : params);
            event.put("time", System.currentTimeMillis());
            synchronized (ThingWorld.class) {
                device.put("lastEvent", event);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notify(iotId, TOPIC_EVENTS, event.toString());
        return true;
    }

    private interface DeviceRoute {
        Cloud.Answer answer(JSONObject device) throws JSONException;
    }

    private static Cloud.Answer withDevice(Cloud.Request request, DeviceRoute route) {
        Object iotId = request.params.get("iotId");
        JSONObject device = iotId == null ? null : Devices.byIotId(iotId.toString());
        if (device == null) {
            return Cloud.Answer.error(404, "device not found: " + iotId);
        }
        try {
            return route.answer(device);
        } catch (JSONException e) {
            return Cloud.Answer.error(400, e.getMessage());
        }
    }

    private static synchronized JSONObject properties(JSONObject device) throws JSONException {
        JSONObject properties = device.optJSONObject("properties");
        if (properties == null) {
            properties = new JSONObject();
            device.put("properties", properties);
        }
        return properties;
    }

    private static synchronized JSONObject snapshot(JSONObject device) throws JSONException {
        return new JSONObject(properties(device).toString());
    }

    /** Sets the items on the device, tells the subscribers and answers all properties after. */
    private static JSONObject setProperties(JSONObject device, JSONObject items) throws JSONException {
        JSONObject after;
        synchronized (ThingWorld.class) {
            JSONObject properties = properties(device);
            for (Iterator<String> names = items.keys(); names.hasNext(); ) {
                String name = names.next();
                properties.put(name, items.get(name));
            }
            after = snapshot(device);
        }
        String iotId = device.optString("iotId");
        notify(iotId, TOPIC_PROPERTIES, new JSONObject().put("iotId", iotId).put("items", items).toString());
        return after;
    }

    private static void notify(String iotId, String topic, String data) {
        for (Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.iotId.equals(iotId)) {
                subscription.listener.onNotify(iotId, topic, data);
            }
        }
    }

    /** The device's service by identifier; a service is an identifier or {"identifier", ...}. */
    private static JSONObject service(JSONObject device, String identifier) throws JSONException {
        JSONArray services = device.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service == null) {
                service = new JSONObject().put("identifier", services.optString(i));
            }
            if (service.optString("identifier").equals(identifier)) {
                return service;
            }
        }
        return null;
    }

    private static List<String> identifiers(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            list.add(item != null ? item.optString("identifier") : array.optString(i));
        }
        return list;
    }

    private static JSONObject object(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    private static String dataType(Object value) {
        if (value instanceof Boolean) {
            return "bool";
        }
        if (value instanceof Integer || value instanceof Long) {
            return "int";
        }
        if (value instanceof Number) {
            return "double";
        }
        return value instanceof JSONObject ? "struct" : "text";
    }
}
