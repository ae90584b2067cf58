// Stand-in devices: the devices and the router of the stand-in world, read from devices.json
// beside this file. Each entry is a live JSON object that the stand-ins change (properties,
// joined network), so the world keeps its state for the run.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Devices {

    private static JSONObject world;

    private Devices() {
    }

    private static synchronized JSONObject world() {
        if (world == null) {
            try (InputStream in = Devices.class.getResourceAsStream("devices.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                world = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("standin/devices.json unreadable", e);
            }
        }
        return world;
    }

    /** Forgets all state: the next call reads devices.json again. */
    public static synchronized void reset() {
        world = null;
    }

    public static JSONObject router() {
        return world().optJSONObject("router");
    }

    public static synchronized List<JSONObject> all() {
        JSONArray array = world().optJSONArray("devices");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    public static JSONObject byIotId(String iotId) {
        for (JSONObject device : all()) {
            if (device.optString("iotId").equals(iotId)) {
                return device;
            }
        }
        return null;
    }

    public static JSONObject byKey(String productKey, String deviceName) {
        for (JSONObject device : all()) {
            if (device.optString("productKey").equals(productKey)
                    && device.optString("deviceName").equals(deviceName)) {
                return device;
            }
        }
        return null;
    }
}
