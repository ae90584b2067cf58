// Replacement for the IoT mobile channel (the app's MQTT link to the cloud): connect state and its
// listeners, subscriptions, publishes, requests, account binding and downstream dispatch. The far
// end is the in-process stand-in standin.ChannelWorld; calls run on the channel's own thread.
package com.aliyun.alink.linksdk.channel.mobile.api;

import android.content.Context;
import android.provider.Settings;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import standin.ChannelWorld;
import standin.Cloud;

public class MobileChannel {

    private static final String TAG = "MobileChannel";
    /** Code of the error a call gets before the channel is connected. */
    private static final int CODE_NOT_CONNECTED = 4101;

    private static final MobileChannel INSTANCE = new MobileChannel();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MobileChannel");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArrayList<Registration<IMobileConnectListener>> connectListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Registration<IMobileDownstreamListener>> downstreamListeners = new CopyOnWriteArrayList<>();
    private volatile MobileConnectState state = MobileConnectState.DISCONNECTED;
    private volatile String clientId;

    private static final class Registration<T> {
        final boolean uiSafety;
        final T listener;

        Registration(boolean uiSafety, T listener) {
            this.uiSafety = uiSafety;
            this.listener = listener;
        }
    }

    private MobileChannel() {
    }

    public static MobileChannel getInstance() {
        return INSTANCE;
    }

    public void startConnect(Context context, MobileConnectConfig config, final IMobileConnectListener listener) {
        // Only appkey and securityGuardAuthcode are read from the config here; channelHost,
        // authServer and autoSelectChannelHost, which the SDK uses to choose its servers, change
        // nothing in this stub.
        final String appkey = config == null ? null : config.appkey;
        final String authCode = config == null ? null : config.securityGuardAuthcode;
        final String id = clientIdOf(context, appkey);
        worker.execute(() -> {
            changeState(MobileConnectState.CONNECTING, listener);
            Cloud.Answer answer = ChannelWorld.connect(id, appkey, authCode, this::onDownstream);
            if (answer.code == 200) {
                clientId = id;
                changeState(MobileConnectState.CONNECTED, listener);
            } else {
                ALog.w(TAG, "connect failed: " + answer.code + " " + answer.message);
                clientId = null;
                changeState(MobileConnectState.CONNECTFAIL, listener);
            }
        });
    }

    private static String clientIdOf(Context context, String appkey) {
        String device = null;
        if (context != null) {
            device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (device == null) {
                device = context.getPackageName();
            }
        }
        return appkey + "&" + device;
    }

    private void changeState(final MobileConnectState newState, IMobileConnectListener startListener) {
        state = newState;
        ALog.d(TAG, "state -> " + newState);
        if (startListener != null) {
            startListener.onConnectStateChange(newState);
        }
        for (final Registration<IMobileConnectListener> registration : connectListeners) {
            deliver(registration.uiSafety, () -> registration.listener.onConnectStateChange(newState));
        }
    }

    private static void deliver(boolean uiSafety, Runnable runnable) {
        if (uiSafety) {
            ThreadTools.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    private static AError error(int code, String msg) {
        AError error = new AError();
        error.setCode(code);
        error.setMsg(msg);
        return error;
    }

    private AError notConnected() {
        return state == MobileConnectState.CONNECTED ? null
                : error(CODE_NOT_CONNECTED, "mobile channel not connected, state " + state);
    }

    private static String payloadOf(Object params) {
        if (params == null) {
            return "{}";
        }
        if (params instanceof Map) {
            return new JSONObject((Map<?, ?>) params).toString();
        }
        return params.toString();
    }

    private static String bodyOf(Cloud.Answer answer) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", answer.code);
            body.put("message", answer.message);
            body.put("data", JSONObject.wrap(answer.data));
        } catch (Exception e) {
            ALog.e(TAG, "reply body: " + e);
        }
        return body.toString();
    }

    private void answerRequest(Cloud.Answer answer, IMobileRequestListener listener) {
        if (listener == null) {
            return;
        }
        if (answer.code == 200) {
            listener.onSuccess(bodyOf(answer));
        } else {
            listener.onFailure(error(answer.code, answer.message));
        }
    }

    /** On the channel's thread: fails when not connected, else answers with the far end's reply to call. */
    private void whenConnected(final IMobileRequestListener listener, final Supplier<Cloud.Answer> call) {
        worker.execute(() -> {
            AError notConnected = notConnected();
            if (notConnected != null) {
                if (listener != null) {
                    listener.onFailure(notConnected);
                }
                return;
            }
            answerRequest(call.get(), listener);
        });
    }

    /** Sends a request on topic; the far end's reply (computed from topic and params) comes back. */
    public void asyncSendRequest(final String topic, final String apiVersion, final Object params, final IMobileRequestListener listener) {
        whenConnected(listener, () -> ChannelWorld.request(clientId, topic, apiVersion, payloadOf(params)));
    }

    public void ayncSendPublishRequest(final String topic, final Object params, final IMobileRequestListener listener) {
        whenConnected(listener, () -> ChannelWorld.publish(clientId, topic, payloadOf(params)));
    }

    public void bindAccount(final String account, final IMobileRequestListener listener) {
        whenConnected(listener, () -> ChannelWorld.bindAccount(clientId, account));
    }

    public void unBindAccount(final IMobileRequestListener listener) {
        whenConnected(listener, () -> ChannelWorld.unbindAccount(clientId));
    }

    public void subscrbie(final String topic, final IMobileSubscrbieListener listener) {
        worker.execute(() -> answerSubscribe(topic, true, listener));
    }

    public void unSubscrbie(final String topic, final IMobileSubscrbieListener listener) {
        worker.execute(() -> answerSubscribe(topic, false, listener));
    }

    private void answerSubscribe(final String topic, boolean subscribe, final IMobileSubscrbieListener listener) {
        AError failure = notConnected();
        if (failure == null) {
            Cloud.Answer answer = subscribe ? ChannelWorld.subscribe(clientId, topic) : ChannelWorld.unsubscribe(clientId, topic);
            failure = answer.code == 200 ? null : error(answer.code, answer.message);
        }
        if (listener == null) {
            return;
        }
        final AError error = failure;
        deliver(listener.needUISafety(), () -> {
            if (error == null) {
                listener.onSuccess(topic);
            } else {
                listener.onFailed(topic, error);
            }
        });
    }

    public void registerDownstreamListener(boolean uiSafety, IMobileDownstreamListener listener) {
        if (listener != null) {
            downstreamListeners.add(new Registration<>(uiSafety, listener));
        }
    }

    public void unRegisterDownstreamListener(IMobileDownstreamListener listener) {
        downstreamListeners.removeIf(registration -> registration.listener == listener);
    }

    public void registerConnectListener(boolean uiSafety, IMobileConnectListener listener) {
        if (listener != null) {
            connectListeners.add(new Registration<>(uiSafety, listener));
        }
    }

    public void unRegisterConnectListener(IMobileConnectListener listener) {
        connectListeners.removeIf(registration -> registration.listener == listener);
    }

    /** A message the far end pushed on a subscribed topic: to each listener that wants it. */
    private void onDownstream(final String topic, final String payload) {
        worker.execute(() -> {
            for (final Registration<IMobileDownstreamListener> registration : downstreamListeners) {
                if (registration.listener.shouldHandle(topic)) {
                    deliver(registration.uiSafety, () -> registration.listener.onCommand(topic, payload));
                }
            }
        });
    }

    public MobileConnectState getMobileConnectState() {
        return state;
    }

    public String getClientId() {
        return clientId;
    }
}
