// Replacement for the thing SDK's panel device: one device (by iotId) as a control panel sees it.
// Info, status, properties, services, TSL and the last event go to the cloud's thing paths
// (listed in standin.ThingWorld) through the IoT API client; the local connection goes to the
// stand-in device itself; subscribed events come as the cloud's thing notices. Every answer is
// JSON-object text, given on the main thread; a failure answers {"code","msg"}.
package com.aliyun.alink.linksdk.tmp.device.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelDeviceLocalInitListener;
import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelEventCallback;
import com.aliyun.alink.linksdk.tmp.utils.TmpEnum;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Devices;
import standin.ThingWorld;

public class PanelDevice {

    private static final String TAG = "PanelDevice";
    private static final String API_VERSION = "1.0.0";

    private final String iotId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ThingWorld.Listener> subscriptions = new CopyOnWriteArrayList<>();
    private volatile boolean inited;
    private volatile TmpEnum.DeviceState localState = TmpEnum.DeviceState.DISCONNECTED;

    public PanelDevice(String iotId) {
        this.iotId = iotId;
    }

    public void init(Context context, IPanelCallback callback) {
        init(context, callback, null);
    }

    /** Reads the device's info from the cloud; then tries the local connection and tells its state. */
    public void init(Context context, final IPanelCallback callback, final IPanelDeviceLocalInitListener localListener) {
        request("/thing/info/get", null, (ok, data) -> {
            if (ok) {
                inited = true;
                TmpEnum.DeviceState state = connectLocal() ? TmpEnum.DeviceState.CONNECTED : TmpEnum.DeviceState.DISCONNECTED;
                if (localListener != null) {
                    main.post(() -> localListener.onDevStateChange(iotId, state));
                }
            }
            complete(callback, ok, data);
        });
    }

    public boolean isInit() {
        return inited;
    }

    public void uninit() {
        inited = false;
        localState = TmpEnum.DeviceState.DISCONNECTED;
        for (ThingWorld.Listener listener : subscriptions) {
            ThingWorld.unsubscribe(iotId, listener);
        }
        subscriptions.clear();
    }

    public void getStatus(IPanelCallback callback) {
        request("/thing/status/get", null, (ok, data) -> complete(callback, ok, data));
    }

    public void getProperties(IPanelCallback callback) {
        request("/thing/properties/get", null, (ok, data) -> complete(callback, ok, data));
    }

    /** json: the properties to set, {"name": value, ...}. */
    public void setProperties(String json, IPanelCallback callback) {
        JSONObject items = parse(json);
        if (items == null) {
            complete(callback, false, error(400, "params is not a JSON object"));
            return;
        }
        request("/thing/properties/set", new Object[]{"items", items}, (ok, data) -> complete(callback, ok, data));
    }

    /** json: {"identifier": service, "args": {...}}. */
    public void invokeService(String json, IPanelCallback callback) {
        JSONObject call = parse(json);
        if (call == null) {
            complete(callback, false, error(400, "params is not a JSON object"));
            return;
        }
        JSONObject args = call.optJSONObject("args");
        request("/thing/service/invoke", new Object[]{"identifier", call.optString("identifier"),
                "args", args != null ? args : new JSONObject()}, (ok, data) -> complete(callback, ok, data));
    }

    public void getTsl(IPanelCallback callback) {
        request("/thing/tsl/get", null, (ok, data) -> complete(callback, ok, data));
    }

    public void getLastEvent(IPanelCallback callback) {
        request("/thing/event/last/get", null, (ok, data) -> complete(callback, ok, data));
    }

    public void getLocalConnectionState(IPanelCallback callback) {
        if (Devices.byIotId(iotId) == null) {
            complete(callback, false, error(404, "device not found: " + iotId));
            return;
        }
        complete(callback, true, localState());
    }

    public void startLocalConnect(IPanelCallback callback) {
        if (Devices.byIotId(iotId) == null) {
            complete(callback, false, error(404, "device not found: " + iotId));
        } else if (connectLocal()) {
            complete(callback, true, localState());
        } else {
            complete(callback, false, error(503, "device not reachable on the local network"));
        }
    }

    public void stopLocalConnect(IPanelCallback callback) {
        if (Devices.byIotId(iotId) == null) {
            complete(callback, false, error(404, "device not found: " + iotId));
            return;
        }
        localState = TmpEnum.DeviceState.DISCONNECTED;
        complete(callback, true, localState());
    }

    /** Subscribes eventCallback to every notice of the device. */
    public void subAllEvents(IPanelCallback callback, final IPanelEventCallback eventCallback) {
        ThingWorld.Listener listener = (id, topic, data) -> {
            if (eventCallback != null) {
                main.post(() -> eventCallback.onNotify(id, topic, data));
            }
        };
        if (!ThingWorld.subscribe(iotId, listener)) {
            complete(callback, false, error(404, "device not found: " + iotId));
            return;
        }
        subscriptions.add(listener);
        JSONObject answer = new JSONObject();
        try {
            answer.put("iotId", iotId);
            answer.put("topics", new JSONArray().put(ThingWorld.TOPIC_PROPERTIES).put(ThingWorld.TOPIC_EVENTS));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(callback, true, answer.toString());
    }

    public void subAllEvent(IPanelEventCallback eventCallback, IPanelCallback callback) {
        subAllEvents(callback, eventCallback);
    }

    /** The device answers on the local network when it joined the home network and has an address. */
    private boolean connectLocal() {
        JSONObject device = Devices.byIotId(iotId);
        boolean reachable = device != null && device.optBoolean("provisioned")
                && !TextUtils.isEmpty(device.optString("address"));
        localState = reachable ? TmpEnum.DeviceState.CONNECTED : TmpEnum.DeviceState.DISCONNECTED;
        return reachable;
    }

    private String localState() {
        JSONObject answer = new JSONObject();
        try {
            answer.put("iotId", iotId);
            answer.put("state", localState.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }

    private interface Result {
        void done(boolean ok, String data);
    }

    /** Sends path with the iotId and the given name/value params; code 200 gives the data's text. */
    private void request(String path, Object[] params, final Result result) {
        IoTRequestBuilder builder = new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(path)
                .setApiVersion(API_VERSION)
                .addParam("iotId", iotId);
        for (int i = 0; params != null && i < params.length; i += 2) {
            builder.addParam((String) params[i], params[i + 1]);
        }
        new IoTAPIClientFactory().getClient().send(builder.build(), new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                Log.w(TAG, path + " failed: " + e);
                result.done(false, error(-1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                if (ioTResponse.getCode() != 200) {
                    result.done(false, error(ioTResponse.getCode(), ioTResponse.getMessage()));
                    return;
                }
                Object data = ioTResponse.getData();
                result.done(true, data == null ? "{}"
                        : data instanceof Map ? new JSONObject((Map<?, ?>) data).toString() : data.toString());
            }
        });
    }

    private void complete(IPanelCallback callback, boolean ok, String data) {
        if (callback != null) {
            main.post(() -> callback.onComplete(ok, data));
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private static String error(int code, String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error.toString();
    }
}
