// Replacement for the IoT SDK's API gateway client: one shared client that builds each request,
// runs trackers, mock and auth providers, and sends it to the in-process cloud stand-in
// (standin.Cloud) on background threads.
package com.aliyun.iot.aep.sdk.apiclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Env;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTAuthProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTMockProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import standin.Cloud;

public class IoTAPIClientImpl implements IoTAPIClient {

    private static final String TAG = "IoTAPIClient";

    public static class InitializeConfig {
        public String host;
        public Env apiEnv;
        public String authCode;

        public InitializeConfig() {
        }
    }

    private static final IoTAPIClientImpl INSTANCE = new IoTAPIClientImpl();

    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IoTAPIClient-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private final List<Tracker> trackers = new CopyOnWriteArrayList<>();
    /** Mock providers by key, in registration order; the latest one intercepts. */
    private final Map<String, IoTMockProvider> mockProviders = new LinkedHashMap<>();
    private final Map<String, IoTAuthProvider> authProviders = new ConcurrentHashMap<>();

    private volatile String host;
    private volatile Env env = Env.RELEASE;
    private volatile String language = "zh-CN";

    private IoTAPIClientImpl() {
    }

    public static IoTAPIClientImpl getInstance() {
        return INSTANCE;
    }

    public void init(Context context, InitializeConfig config) {
        this.host = config.host;
        this.env = config.apiEnv;
        Log.i(TAG, "init host=" + host + " env=" + env);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** The host of the last init. */
    public String getDefaultHost() {
        return host;
    }

    public void registerTracker(Tracker tracker) {
        if (tracker != null && !trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    public void unregisterTracker(Tracker tracker) {
        trackers.remove(tracker);
    }

    public void clearTracker() {
        trackers.clear();
    }

    public void registerMockProvider(String key, IoTMockProvider provider) {
        synchronized (mockProviders) {
            mockProviders.remove(key);
            mockProviders.put(key, provider);
        }
    }

    public boolean hasIoTMockProvider(String key) {
        synchronized (mockProviders) {
            return mockProviders.containsKey(key);
        }
    }

    public void unregisterIoTMockProvider(String key) {
        synchronized (mockProviders) {
            mockProviders.remove(key);
        }
    }

    public void registerIoTAuthProvider(String authType, IoTAuthProvider provider) {
        authProviders.put(authType, provider);
    }

    public boolean hasIoTAUthProvider(String authType) {
        return authType != null && authProviders.containsKey(authType);
    }

    public void unregisterIoTAuthProvider(String authType) {
        if (authType != null) {
            authProviders.remove(authType);
        }
    }

    @Override
    public void send(final IoTRequest request, final IoTCallback callback) {
        executor.execute(() -> {
            for (Tracker tracker : trackers) {
                try {
                    tracker.onSend(request);
                } catch (RuntimeException e) {
                    Log.e(TAG, "tracker onSend", e);
                }
            }
            final IoTRequestPayload payload = new IoTRequestPayload(request.getApiVersion(), language, request.getParams());
            final IoTMockProvider mock = latestMockProvider();
            if (mock == null) {
                sign(request, payload, null, callback);
                return;
            }
            mock.onInterceptSend(request, payload, new Continuation(
                    () -> sign(request, payload, mock, callback),
                    e -> fail(request, payload, mock, callback, e)));
        });
    }

    private IoTMockProvider latestMockProvider() {
        synchronized (mockProviders) {
            IoTMockProvider latest = null;
            for (IoTMockProvider provider : mockProviders.values()) {
                latest = provider;
            }
            return latest;
        }
    }

    /** Lets the auth provider of the request's auth type add its credential. */
    private void sign(IoTRequest request, IoTRequestPayload payload, IoTMockProvider mock, IoTCallback callback) {
        String requestHost = TextUtils.isEmpty(request.getHost()) ? host : request.getHost();
        Scheme scheme = request.getScheme() == null ? Scheme.HTTPS : request.getScheme();
        final IoTRequestWrapper wrapper = new IoTRequestWrapper(request, payload, scheme, requestHost);
        String authType = request.getAuthType();
        if (TextUtils.isEmpty(authType)) {
            transmit(wrapper, null, mock, callback);
            return;
        }
        final IoTAuthProvider provider = authProviders.get(authType);
        if (provider == null) {
            fail(request, payload, mock, callback,
                    new IllegalStateException("no IoTAuthProvider registered for authType " + authType));
            return;
        }
        provider.onInterceptSend(wrapper, payload, new Continuation(
                () -> transmit(wrapper, provider, mock, callback),
                e -> fail(request, payload, mock, callback, e)));
    }

    /** Sends the request to the cloud stand-in and hands its answer on. */
    private void transmit(IoTRequestWrapper wrapper, IoTAuthProvider provider, IoTMockProvider mock, IoTCallback callback) {
        IoTRequest request = wrapper.getRequest();
        IoTRequestPayload payload = wrapper.getPayload();
        for (Tracker tracker : trackers) {
            try {
                tracker.onRealSend(wrapper);
            } catch (RuntimeException e) {
                Log.e(TAG, "tracker onRealSend", e);
            }
        }
        Cloud.Request cloudRequest = new Cloud.Request();
        cloudRequest.scheme = wrapper.getScheme() == Scheme.HTTP ? "http" : "https";
        cloudRequest.host = wrapper.getHost();
        cloudRequest.path = request.getPath();
        cloudRequest.apiVersion = payload.getApiVersion();
        cloudRequest.authType = request.getAuthType();
        cloudRequest.language = payload.getLanguage();
        cloudRequest.iotToken = payload.getIoTToken();
        cloudRequest.params.putAll(payload.getParams());
        Cloud.Answer answer;
        try {
            // No API gateway signature is made here, unlike the IoT SDK, whose client sends each
            // request over HTTP to the API gateway signed with the app key.
            answer = Cloud.call(cloudRequest);
        } catch (RuntimeException e) {
            Log.e(TAG, "send " + wrapper.getUrl() + " failed", e);
            for (Tracker tracker : trackers) {
                try {
                    tracker.onRawFailure(wrapper, e);
                } catch (RuntimeException ex) {
                    Log.e(TAG, "tracker onRawFailure", ex);
                }
            }
            fail(request, payload, mock, callback, e);
            return;
        }
        IoTResponse response = new IoTResponse(payload.getId(), answer.code, answer.message,
                answer.localizedMsg, toJsonValue(answer.data));
        if (provider != null) {
            provider.onInterceptResponse(wrapper, response);
        }
        for (Tracker tracker : trackers) {
            try {
                tracker.onRawResponse(wrapper, response);
                tracker.onResponse(request, response);
            } catch (RuntimeException e) {
                Log.e(TAG, "tracker onResponse", e);
            }
        }
        if (mock != null) {
            mock.onInterceptResponse(request, payload, response, callback);
        } else if (callback != null) {
            callback.onResponse(request, response);
        }
    }

    private void fail(IoTRequest request, IoTRequestPayload payload, IoTMockProvider mock, IoTCallback callback, Exception e) {
        for (Tracker tracker : trackers) {
            try {
                tracker.onFailure(request, e);
            } catch (RuntimeException ex) {
                Log.e(TAG, "tracker onFailure", ex);
            }
        }
        if (mock != null) {
            mock.onInterceptFailure(request, payload, e, callback);
        } else if (callback != null) {
            callback.onFailure(request, e);
        }
    }

    /** The answer's data as the JSON values a response body parses to. */
    private static Object toJsonValue(Object data) {
        if (data == null) {
            return null;
        }
        Object wrapped = JSONObject.wrap(data);
        return wrapped != null ? wrapped : data.toString();
    }

    /** The payload callback given to a provider: the first call goes on, on a worker thread. */
    private final class Continuation implements IoTRequestPayloadCallback {
        private final AtomicBoolean done = new AtomicBoolean();
        private final Runnable next;
        private final Consumer<Exception> failure;

        Continuation(Runnable next, Consumer<Exception> failure) {
            this.next = next;
            this.failure = failure;
        }

        @Override
        public void onIoTRequestPayloadReady() {
            if (done.compareAndSet(false, true)) {
                executor.execute(next);
            }
        }

        @Override
        public void onIoTRequestPayloadFailed(Exception e) {
            if (done.compareAndSet(false, true)) {
                executor.execute(() -> failure.accept(e));
            }
        }
    }
}
