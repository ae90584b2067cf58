// Replacement for the IoT connection SDK: the device's persistent MQTT connection (state, its
// productKey/deviceName, publish with replies on the request's reply topic). The broker is the
// in-process stand-in standin.ChannelWorld.
package com.aliyun.alink.linksdk.cmp.api;

import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.PersistentConnectInfo;
import com.aliyun.alink.linksdk.cmp.core.base.AConnectInfo;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ChannelWorld;
import standin.Cloud;

public class ConnectSDK {

    private static final String TAG = "ConnectSDK";
    private static final int CODE_NOT_CONNECTED = 4201;
    private static final int CODE_BAD_REQUEST = 4202;

    private static final ConnectSDK INSTANCE = new ConnectSDK();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ConnectSDK");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String persistentConnectId;
    private final Map<String, ConnectState> states = new ConcurrentHashMap<>();
    private final Map<String, PersistentConnectInfo> infos = new ConcurrentHashMap<>();
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    /** reply topic -> the send waiting for a reply there */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    private static final class Pending {
        final ARequest request;
        final IConnectSendListener listener;

        Pending(ARequest request, IConnectSendListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    private ConnectSDK() {
    }

    public static ConnectSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the persistent connection for the device in info (the device app's part) and returns
     * its id; its state is CONNECTED when the broker accepted the device, else CONNECTFAIL.
     */
    public String registerPersistentConnect(PersistentConnectInfo info) {
        String id = info.productKey + "&" + info.deviceName;
        persistentConnectId = id;
        infos.put(id, info);
        states.put(id, ConnectState.CONNECTING);
        subscribed.clear();
        pending.clear();
        Cloud.Answer answer = ChannelWorld.deviceConnect(info.productKey, info.deviceName, this::onMessage);
        states.put(id, answer.code == 200 ? ConnectState.CONNECTED : ConnectState.CONNECTFAIL);
        ALog.d(TAG, "persistent connect " + id + " -> " + states.get(id) + " " + answer.message);
        return id;
    }

    public String getPersistentConnectId() {
        return persistentConnectId;
    }

    public ConnectState getConnectState(String connectId) {
        ConnectState state = connectId == null ? null : states.get(connectId);
        return state == null ? ConnectState.DISCONNECTED : state;
    }

    public AConnectInfo getConnectInfo(String connectId) {
        return connectId == null ? null : infos.get(connectId);
    }

    public void send(final ARequest request, final IConnectSendListener listener) {
        worker.execute(() -> {
            String id = persistentConnectId;
            if (getConnectState(id) != ConnectState.CONNECTED) {
                fail(request, listener, CODE_NOT_CONNECTED, "persistent connection not connected");
                return;
            }
            if (!(request instanceof MqttPublishRequest) || ((MqttPublishRequest) request).topic == null) {
                fail(request, listener, CODE_BAD_REQUEST, "not a publish request");
                return;
            }
            MqttPublishRequest publish = (MqttPublishRequest) request;
            String replyTopic = publish.replyTopic;
            if (publish.isRPC && replyTopic != null && !subscribed.contains(replyTopic)) {
                Cloud.Answer answer = ChannelWorld.deviceSubscribe(id, replyTopic);
                if (answer.code != 200) {
                    fail(request, listener, answer.code, answer.message);
                    return;
                }
                subscribed.add(replyTopic);
            }
            boolean waitReply = replyTopic != null && subscribed.contains(replyTopic);
            if (waitReply) {
                pending.put(replyTopic, new Pending(request, listener));
            }
            Object payload = publish.payloadObj;
            Cloud.Answer ack = ChannelWorld.devicePublish(id, publish.topic, payload == null ? null : payload.toString());
            if (ack.code != 200) {
                if (waitReply) {
                    pending.remove(replyTopic);
                }
                fail(request, listener, ack.code, ack.message);
            } else if (!waitReply && listener != null) {
                listener.onResponse(request, new AResponse());
            }
        });
    }

    /** A message the broker delivered on a subscribed topic. */
    private void onMessage(String topic, String payload) {
        Pending waiting = pending.remove(topic);
        if (waiting == null) {
            ALog.d(TAG, "message on " + topic + " with no request waiting");
            return;
        }
        if (waiting.listener != null) {
            // The listener gets a new, empty AResponse, so the reply's payload never reaches the
            // caller in this stub, unlike the SDK, which hands the received reply back in the
            // response.
            waiting.listener.onResponse(waiting.request, new AResponse());
        }
    }

    private static void fail(ARequest request, IConnectSendListener listener, int code, String msg) {
        if (listener != null) {
            AError error = new AError();
            error.setCode(code);
            error.setMsg(msg);
            listener.onFailure(request, error);
        }
    }
}
