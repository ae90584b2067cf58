// Stand-in world for adding devices: the router, the devices waiting for provisioning, and the
// cloud route /awss/enrollee/connect. All answers are computed from what was sent and from the
// live entries of devices.json.
//  - Router (devices.json "router"): a node at its "gateway" address; answers device info
//    ("awss.device.info.get" on /sys/awss/device/info/get) with type "router"; accepts the
//    subscription /sys/awss/router/event/notification/get and notifies its subscribers when a device
//    joins ({"eventType":"enrolleeConnected"}).
//  - Waiting devices: entries with "provisioned": false and the protocols they wait on in "awss"
//    ("router", "broadcast", "p2p", "zero"). A broadcast/p2p/zero device hears the ssid and password
//    sent on the air (255.255.255.255, /sys/awss/provision/<protocol>) and joins when they are the
//    router's. A router device joins when the cloud, asked by /awss/enrollee/connect with the router's
//    keys, lets the router admit it.
//  - Joining (joinRouter, also for other worlds): after a second the device takes an address on
//    the router's network (192.168.1.x), counts as provisioned, and reports itself to the phone
//    ("awss.device.info.notify" to /sys/awss/device/info/notify).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class DeviceWorld {

    static final String INFO_PATH = "/sys/awss/device/info/get";
    static final String NOTIFY_PATH = "/sys/awss/device/info/notify";
    static final String ROUTER_EVENT_PATH = "/sys/awss/router/event/notification/get";
    static final long JOIN_MS = 1000;

    private DeviceWorld() {
    }

    static void install() {
        Cloud.route("/awss/enrollee/connect", DeviceWorld::enrolleeConnect);
        Lan.serve(INFO_PATH, DeviceWorld::deviceInfo);
        Lan.serve(ROUTER_EVENT_PATH, (node, payload) -> node == Devices.router() ? reply("\"success\"") : null);
        for (String protocol : new String[]{"broadcast", "p2p", "zero"}) {
            Lan.serve("/sys/awss/provision/" + protocol, (node, payload) -> heard(node, protocol, payload));
        }
    }

    /** The router's identity, {"code":200,"data":{productKey, deviceName, ip, type:"router"}}, for awss.device.info.get. */
    private static String deviceInfo(JSONObject node, String payload) {
        if (node != Devices.router() || !"awss.device.info.get".equals(method(payload))) {
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("productKey", node.optString("productKey"));
            data.put("deviceName", node.optString("deviceName"));
            data.put("ip", Lan.address(node));
            data.put("type", "router");
            return reply(data.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** A waiting device hears ssid and password on the air; it stays silent (it has no network yet). */
    private static String heard(JSONObject device, String protocol, String payload) {
        if (device == Devices.router() || !waitsFor(device, protocol)) {
            return null;
        }
        try {
            JSONObject params = new JSONObject(payload).optJSONObject("params");
            if (params != null) {
                joinRouter(device, params.optString("ssid"), params.optString("passwd"));
            }
        } catch (JSONException e) {
            // not a provisioning frame
        }
        return null;
    }

    /** The router's keys and a waiting enrollee: the router admits the enrollee, which joins. */
    private static Cloud.Answer enrolleeConnect(Cloud.Request request) {
        JSONObject router = Devices.router();
        if (router == null
                || !router.optString("productKey").equals(String.valueOf(request.params.get("regProductKey")))
                || !router.optString("deviceName").equals(String.valueOf(request.params.get("regDeviceName")))) {
            return Cloud.Answer.error(6205, "registrar not found");
        }
        JSONObject enrollee = Devices.byKey(String.valueOf(request.params.get("enrolleeProductKey")),
                String.valueOf(request.params.get("enrolleeDeviceName")));
        if (enrollee != null && waitsFor(enrollee, "router")) {
            joinRouter(enrollee, router.optString("ssid"), router.optString("password"));
        }
        return Cloud.Answer.ok(null);
    }

    /**
     * The device joins the router's network when ssid and password are the router's: a second later
     * it has an address there, is provisioned, and reports itself. Returns false for wrong
     * credentials or a device already joined or joining.
     */
    static synchronized boolean joinRouter(JSONObject device, String ssid, String password) {
        JSONObject router = Devices.router();
        if (router == null || !router.optString("ssid").equals(ssid) || !router.optString("password").equals(password)
                || device.optBoolean("joining")) {
            return false;
        }
        try {
            device.put("joining", true);
        } catch (JSONException e) {
            return false;
        }
        Lan.later(JOIN_MS, () -> {
            try {
                List<JSONObject> all = Devices.all();
                String gateway = router.optString("gateway");
                device.put("address", gateway.substring(0, gateway.lastIndexOf('.') + 1) + (30 + all.indexOf(device)));
                device.put("provisioned", true);
                device.put("network", ssid);
                JSONObject params = new JSONObject();
                params.put("productKey", device.optString("productKey"));
                params.put("deviceName", device.optString("deviceName"));
                params.put("ip", device.optString("address"));
                params.put("type", device.optString("type", "device"));
                JSONObject report = new JSONObject();
                report.put("version", "1.0");
                report.put("method", "awss.device.info.notify");
                report.put("params", params);
                Lan.notifyPhone(device, NOTIFY_PATH, report.toString());
                Lan.publish(router, ROUTER_EVENT_PATH, reply("{\"eventType\":\"enrolleeConnected\"}"));
                device.remove("joining");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return true;
    }

    private static boolean waitsFor(JSONObject device, String protocol) {
        if (device.optBoolean("provisioned", true)) {
            return false;
        }
        JSONArray awss = device.optJSONArray("awss");
        for (int i = 0; awss != null && i < awss.length(); i++) {
            if (protocol.equals(awss.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String method(String payload) {
        try {
            return new JSONObject(payload).optString("method");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private static String reply(String data) {
        return "{\"code\":200,\"data\":" + data + "}";
    }
}
