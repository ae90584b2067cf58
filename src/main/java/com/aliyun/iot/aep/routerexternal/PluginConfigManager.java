/*
 * Fetches, caches and hands out router configuration for plugins and SDKs from the IoT API
 * gateway. init must run first: it sets up the file cache, the listener list and the context,
 * registers a config fetcher with SimpleConfigManager and loads any encrypted config it already
 * holds into mSDKData. When SimpleConfigManager calls SimpleConfigWrap.doRequest, that method
 * blocks on a latch while requestSDKConfig runs, stores the parsed SDKData through
 * updatePluginConfigData, and returns the response encrypted by the security component.
 * Single-plugin lookups go through requestSinglePlugin, which keeps each successful response in a
 * file cache keyed by the MD5 of the open URL.
 */
package com.aliyun.iot.aep.routerexternal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.aliyun.iot.aep.configmanager.SimpleConfigManager;
import com.aliyun.iot.aep.configmanager.SimpleFileCacheUtils;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginConfigManager {

    /**
     * Lazy holder: the instance is built when getInstance first touches this class, using the
     * JVM's class initialization.
     */
    static class SingletonHolder {
        private static final PluginConfigManager INSTANCE = new PluginConfigManager();

        private SingletonHolder() {
        }
    }

    private PluginConfigManager() {

    }

    public static final PluginConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    Context mCtx;
    SimpleConfigManager mSimpleConfigManager;
    static final String CACHE_KEY = "pluginConfig";
    List<OnSDKConfigChangeListener> mSDKConfigListeners;
    private SDKData mSDKData;
    SimpleFileCacheUtils mFileCache;
    Map<String, String> mPluginData = new HashMap<>();
    /**
     * Set to 1 by the first init call; every later init call returns at once without rebuilding
     * the cache, listener list or registration.
     */
    AtomicInteger mIsInit = new AtomicInteger(0);
    /**
     * Sent as appVer in every request; init overwrites it with the installed package's
     * versionName, and it keeps this default only if that lookup throws NameNotFoundException.
     */
    String mVersionName = "1.0.2";

    public void init(Context context) {
        if (1 == mIsInit.get()) {
            return;
        }
        mIsInit.set(1);
        //file cache
        mFileCache = new SimpleFileCacheUtils(context, context.getCacheDir().getPath() + File.separator + "router_cache");
        // A copy-on-write list, so listeners can be added or removed while onConfigChanged is
        // iterating over it.
        mSDKConfigListeners = new CopyOnWriteArrayList<>();
        mCtx = context.getApplicationContext();
        try {
            PackageInfo packageInfo = mCtx.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //init config manager
        mSimpleConfigManager = SimpleConfigManager.getInstance(context.getApplicationContext());
        // Registers SimpleConfigWrap as the fetcher for the pluginConfig key; the string it
        // returns is the encrypted SDK config that SimpleConfigManager stores.
        mSimpleConfigManager.registerConfig(CACHE_KEY, SimpleConfigManager.MODE_BACK_TO_FRONT, new SimpleConfigWrap(), new SimpleConfigManager.IOnConfigChangedListener() {
            @Override
            public boolean needUIThread() {
                return false;
            }

            @Override
            public void onConfigChanged(String newConfig) {
                // The newConfig string is not passed on; listeners get mSDKData, which the 200 and
                // 431 branches of doRequest set before releasing the latch.
                for (OnSDKConfigChangeListener listener : mSDKConfigListeners) {
                    listener.onChange(mSDKData);
                }
            }
        });
        // Runs after registration so that mSimpleConfigManager exists when initPluginConfigData
        // reads the stored value.
        initPluginConfigData();
    }

    public String getPluginData(String key) {
        // An empty or null key yields an empty string, while a key that was never stored yields
        // null from the map.
        return TextUtils.isEmpty(key) ? "" : mPluginData.get(key);
    }

    public void updatePluginData(String key, String md5) {
        mPluginData.put(key, md5);
    }

    public void addPluginConfigChangeListener(OnPluginConfigChangedListener listener) {
    }

    public void addSDKConfigChangeListener(OnSDKConfigChangeListener listener) {
        mSDKConfigListeners.add(listener);
    }

    public void removeChangeListener(OnSDKConfigChangeListener listener) {
        mSDKConfigListeners.remove(listener);
    }

    public void cleanConfig() {
        // Only SimpleConfigManager's cache is cleared; mSDKData in memory and the router_cache
        // files stay as they are.
        SimpleConfigManager.getInstance(mCtx).clearCache();
    }

    void initPluginConfigData() {
        // The stored value is the encrypted output of doRequest, so it has to be decrypted before
        // being parsed; if it is missing or decrypts to an empty string, mSDKData keeps its
        // current value.
        String encryptCache = mSimpleConfigManager.getConfig(CACHE_KEY);
        if (!TextUtils.isEmpty(encryptCache)) {
            String decryptCache = decryptData(encryptCache);
            if (!TextUtils.isEmpty(decryptCache)) {
                mSDKData = JSON.parseObject(decryptCache, SDKData.class);
            }
        }
    }

    public PluginConfigData getPluginConfigData() {
        return null;
    }

    public SDKData getSDKData() {
        return mSDKData;
    }

    /**
     * An empty openUrl returns without calling the listener at all; the listener itself may be
     * null on every path.
     */
    public void requestSinglePlugin(final String openUrl, final OnSinglePluginRequestListener listener) {
        if (TextUtils.isEmpty(openUrl)) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("openUrl", openUrl);
        IoTRequest request = createRequest("/app/mobile/manifest/plugin/approuter", args);
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                // On a network failure the last saved response for this URL is used if one exists,
                // so the listener can get cached data instead of onFailure.
                String cache = mFileCache.readFileCache(getMD5Str(openUrl));
                if (!TextUtils.isEmpty(cache) && listener != null) {
                    listener.onResponse(JSON.parseObject(cache, PluginConfigData.class));
                } else if (listener != null) {
                    listener.onFailure("netwrok error", e);
                }
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                int code = ioTResponse.getCode();
                if (200 == code) {
                    String res = ioTResponse.getData().toString();
                    if (listener != null) {
                        // The listener is notified before the response is written to the file
                        // cache, and the raw JSON text is what gets saved.
                        listener.onResponse(JSON.parseObject(res, PluginConfigData.class));
                    }
                    mFileCache.saveFileCache(getMD5Str(openUrl), res);
                } else if (listener != null) {
                    listener.onFailure("code is : " + code + " msg is " + ioTResponse.getMessage(), null);
                }
            }
        });
    }

    void updatePluginConfigData(SDKData data) {
        mSDKData = data;
    }

    void requestSDKConfig(IoTCallback callback) {
        Map<String, Object> args = new HashMap<>();
        // Asks for the SDK list at API level 4 for Android hosts; createRequest adds the runtimes
        // list to this same map.
        args.put("apiLevel", 4);
        args.put("hostType", "Android");
        IoTRequest request = createRequest("/app/mobile/manifest/apilevel/appsdks", args);
        new IoTAPIClientFactory().getClient().send(request, callback);
    }

    /**
     * Puts runtimes into the caller's map before reading it, so args must be a mutable, non-null
     * map; the null check further down never sees null.
     */
    IoTRequest createRequest(String api, Map<String, Object> args) {
        List<String> runtimes = new ArrayList<>();
        runtimes.add("bone-aep-rn");
        args.put("runtimes", runtimes);
        // Every request shares API version 1.4.0, the app version and the CDN environment taken
        // from RouterExternal, followed by each entry of args.
        IoTRequestBuilder builder = new IoTRequestBuilder()
                .setPath(api)
                .setApiVersion("1.4.0")
                .addParam("appVer", mVersionName)
                .addParam("cdnEnv", RouterExternal.getInstance().getEnv());
        if (args != null) {
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                builder.addParam(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Returns an empty string for empty input, when the security manager or its encryption
     * component is missing, or when encryption throws SecException.
     */
    String encryptData(String data) {
        String res = "";
        if (TextUtils.isEmpty(data)) {
            return res;
        }
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(mCtx);
            if (securityGuardManager != null) {
                IDynamicDataEncryptComponent dynamicDataEncryptComp = securityGuardManager.getDynamicDataEncryptComp();
                if (dynamicDataEncryptComp != null) {
                    res = dynamicDataEncryptComp.dynamicEncrypt(data);
                }
            }
        } catch (SecException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Has no empty-input check of its own; initPluginConfigData only calls it with a non-empty
     * string.
     */
    String decryptData(String data) {
        String res = "";
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(mCtx);
            if (securityGuardManager != null) {
                IDynamicDataEncryptComponent dynamicDataEncryptComp = securityGuardManager.getDynamicDataEncryptComp();
                if (dynamicDataEncryptComp != null) {
                    res = dynamicDataEncryptComp.dynamicDecrypt(data);
                }
            }
        } catch (SecException e) {
            e.printStackTrace();
        }
        return res;
    }
    //internal classes

    static class SimpleConfigWrap implements SimpleConfigManager.IConfigRequest {

        /**
         * Lives on the single wrap instance passed at registration, so its value carries over from
         * one doRequest call to the next.
         */
        String mLastConfig = "";

        @Override
        public String doRequest() {
            Log.d("--->", "doRequest");
            // Each call creates a fresh one-shot latch, so a late callback from an earlier request
            // cannot release this one.
            final SyncLock lock = new SyncLock();
            PluginConfigManager.getInstance().requestSDKConfig(new IoTCallback() {
                @Override
                public void onFailure(IoTRequest ioTRequest, Exception e) {
                    // Counts down before logging so the waiting thread is released even on
                    // failure. mLastConfig is left unchanged.
                    lock.set();
                    e.printStackTrace();
                }

                @Override
                public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                    int code = ioTResponse.getCode();
                    if (200 == code) {
                        // Keeps the raw JSON, which is encrypted and returned, and also parses it
                        // into SDKData so that in-memory state and the stored config match.
                        mLastConfig = ioTResponse.getData().toString();
                        PluginConfigManager.getInstance().updatePluginConfigData(JSON.parseObject(mLastConfig, SDKData.class));
                    } else if (304 == code) {
                        //没有更新
                    } else if (431 == code) {
                        // Clears both the returned config and mSDKData, so the next doRequest
                        // returns an empty string.
                        mLastConfig = "";
                        PluginConfigManager.getInstance().updatePluginConfigData(null);
                        Log.e("router request", "code 431 appKey 没资源请配置");
                    }
                    lock.set();
                }
            });
            // Waits at most 20 seconds and ignores whether the callback fired. On timeout, or
            // after a 304 response, mLastConfig still holds the previous request's value, so the earlier
            // config is encrypted and returned again.
            lock.get();
            // An empty mLastConfig yields an empty string without calling the security component.
            return new String(PluginConfigManager.getInstance().encryptData(mLastConfig));
        }
    }

    /**
     * A one-shot gate around a latch with count 1: set can be called any number of times after the
     * first, and once it has run, get returns at once.
     */
    static class SyncLock {

        private final java.util.concurrent.CountDownLatch mReadyLatch = new java.util.concurrent.CountDownLatch(1);

        public void set() {
            mReadyLatch.countDown();
        }

        public void get() {
            try {
                // Returns after set, after 20 seconds, or when the thread is interrupted; the
                // result of await is discarded, so callers cannot tell these cases apart.
                mReadyLatch.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static class SDKData {
        public List<SDKItem> sdks;
        public Map<String, String> hosts;
    }

    public static class SDKItem {
        public String id;
        public String runtime;
        public String ver;
        /**
         * Initialized so that a new instance never has a null pkg.
         */
        public PackageData pkg = new PackageData();
    }

    public static class PackageData {
        public String md5;
        public String url;
        public String zipUrl;
        public String sha256;
        public String urlPrefix;
    }

    public static class PluginConfigData {
        /**
         * Defaults give a new instance non-null hosts, appConf, plugin and router objects.
         */
        public Map<String, String> hosts = new HashMap<>();
        public AppConf appConf = new AppConf();

        public static class Plugin {
            public String id;
            public String ver;
            public String sdkVer;
            public String runtime;
            public int apiLevel;
            public PackageData pkg = new PackageData();
        }

        public static class RouterItem {
            public String url;
            public String target;
            public String type;
            public String configVersionId;
            public String runtime;
            public int apiLevel;
        }

        public static class AppConf {
            public Plugin plugin = new Plugin();
            public Map<String, RouterItem> router = new HashMap<>();
        }

    }

    public interface OnPluginConfigChangedListener {
        void onChange(PluginConfigData data);
    }

    public interface OnSDKConfigChangeListener {
        void onChange(SDKData data);
    }

    public interface OnSinglePluginRequestListener {
        void onResponse(PluginConfigData data);

        void onFailure(String error, Exception e);
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset; BigInteger drops leading
     * zeros, so a digest starting with byte 0x0A gives 31 characters. A null str causes a
     * NullPointerException inside the try block, so the method returns an empty string.
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        String md5Str = "";
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            md5Str = new BigInteger(1, messageDigest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Str;
    }

}
