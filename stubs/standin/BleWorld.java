// Stand-in for the BLE world: the BLE devices of devices.json (those with a "ble" entry: mac, rssi,
// and "answer", how the device answers a message) in radio range, their links to the phone, their
// own messages, and the cloud route that binds a BLE device to the signed-in user.
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BleWorld {

    /** The phone's end of a device link: what the device sends by itself. */
    public interface Link {
        void onMessage(byte[] message);
    }

    static final String BIND_PATH = "/thing/user/breeze/bind";
    /** The info request frame and its reply marker (reply: marker, then the device's info as JSON). */
    private static final byte INFO_REQUEST = 0x7E;
    private static final byte INFO_REPLY = (byte) 0xFE;

    private static final Map<String, Link> LINKS = new ConcurrentHashMap<>();

    private BleWorld() {
    }

    static void install() {
        Cloud.route(BIND_PATH, BleWorld::bind);
    }

    /** Forgets every link (devices' own state lives in Devices). */
    public static void reset() {
        LINKS.clear();
    }

    /** The BLE devices in range. */
    public static List<JSONObject> inRange() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject device : Devices.all()) {
            if (device.optJSONObject("ble") != null) {
                list.add(device);
            }
        }
        return list;
    }

    public static JSONObject byMac(String mac) {
        for (JSONObject device : inRange()) {
            if (device.optJSONObject("ble").optString("mac").equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    /** The device's advertisement: flags, then its complete local name (the deviceName). */
    public static byte[] scanRecord(JSONObject device) {
        byte[] name = device.optString("deviceName").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** The phone connects to the device with this mac; false when no such device is in range. */
    public static boolean connect(String mac, Link link) {
        if (byMac(mac) == null) {
            return false;
        }
        LINKS.put(mac.toUpperCase(), link);
        return true;
    }

    public static void disconnect(String mac, Link link) {
        LINKS.remove(mac.toUpperCase(), link);
    }

    /**
     * The device takes a message and gives its reply (null when not connected or it gives none).
     * The info request is answered with the device's productKey and deviceName; any other message
     * by the device's "answer": "ack" replies the first byte with its high bit set, then the rest;
     * "echo" replies the message itself. The device keeps the last message it took.
     */
    public static byte[] receive(String mac, byte[] message) {
        JSONObject device = byMac(mac);
        if (device == null || !LINKS.containsKey(mac.toUpperCase()) || message == null || message.length == 0) {
            return null;
        }
        JSONObject ble = device.optJSONObject("ble");
        if (message.length == 1 && message[0] == INFO_REQUEST) {
            JSONObject info = new JSONObject();
            try {
                info.put("productKey", device.optString("productKey"));
                info.put("deviceName", device.optString("deviceName"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            byte[] body = info.toString().getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[body.length + 1];
            reply[0] = INFO_REPLY;
            System.arraycopy(body, 0, reply, 1, body.length);
            return reply;
        }
        try {
            ble.put("lastMessage", hex(message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        switch (ble.optString("answer")) {
            case "ack":
                byte[] reply = message.clone();
                reply[0] = (byte) (reply[0] | 0x80);
                return reply;
            case "echo":
                return message.clone();
            default:
                return null;
        }
    }

    /** The device sends a message by itself to the phone linked to it; false when none is. */
    public static boolean deviceMessage(String mac, byte[] message) {
        Link link = LINKS.get(mac.toUpperCase());
        if (link == null) {
            return false;
        }
        link.onMessage(message);
        return true;
    }

    /** Binds the BLE device {productKey, deviceName} to the caller's identity. */
    static Cloud.Answer bind(Cloud.Request request) {
        JSONObject device = Devices.byKey(String.valueOf(request.params.get("productKey")),
                String.valueOf(request.params.get("deviceName")));
        if (device == null || device.optJSONObject("ble") == null) {
            return Cloud.Answer.error(404, "BLE device not found");
        }
        String owner = device.optString("owner", null);
        if (owner != null && !owner.equals(request.identity)) {
            return Cloud.Answer.error(409, "device is bound to another account");
        }
        JSONObject data = new JSONObject();
        try {
            device.put("owner", request.identity);
            data.put("iotId", device.optString("iotId"));
            data.put("productKey", device.optString("productKey"));
            data.put("deviceName", device.optString("deviceName"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Cloud.Answer.ok(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
