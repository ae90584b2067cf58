/*
 * Keeps named config values that caller-supplied IConfigRequest callbacks fetch, cached in
 * ConfigEntry objects in memory and on disk via SimpleFileCacheUtils. registerConfig creates the
 * entry, files it under its mode bits and queues a fetch on ConfigFetcher at once. onBackToFront
 * and onDeviceChanged later re-fetch the entries filed for those events, and getConfigAsync
 * re-fetches one entry. getConfig reads memory first and falls back to the file cache. Changes to
 * the map, the lists and the cached values are made under syncKey.
 */
package com.aliyun.iot.aep.configmanager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 配置管理类, 配置值缓存在内存和文件中
 */
public class SimpleConfigManager {
    /**
     * Modes are bit flags and may be combined: mode 0x03 files an entry in both the back-to-front
     * and device-changed lists. MODE_MANUAL (0) files it in neither, so only registration and
     * getConfigAsync fetch it.
     */
    public static final int MODE_MANUAL = 0x00;
    public static final int MODE_BACK_TO_FRONT = 0x01;
    public static final int MODE_DEVICE_LIST_CHANGED = 0x02;
    public static final int MODE_TIMER = 0x04;
    static SimpleConfigManager instance;
    Object syncKey = new Object();
    Context context;
    CallbackDispatcher callbackDispatcher;
    ConfigFetcher configFetcherEngine;
    Map<String, ConfigEntry> configMap;
    List<ConfigEntry> backToFrontList;
    List<ConfigEntry> deviceChangedList;
    SimpleFileCacheUtils simpleFileCacheUtils;

    private SimpleConfigManager(Context context) {
        this.context = context;
        configFetcherEngine = new ConfigFetcher();
        callbackDispatcher = new CallbackDispatcher();
        configMap = new HashMap<>();
        backToFrontList = new LinkedList<>();
        deviceChangedList = new LinkedList<>();
        String directory = context.getCacheDir().getPath() + "/config_manager/";
        simpleFileCacheUtils = new SimpleFileCacheUtils(context, directory);
    }

    /**
     * The context is used only when the instance is first created; until then a call with a null
     * context returns null.
     */
    public static SimpleConfigManager getInstance(Context context) {

        if (instance == null && context != null) {
            instance = new SimpleConfigManager(context);
        }

        return instance;
    }

    private String readFileCache(String name) {
        return simpleFileCacheUtils.readFileCache(name);
    }

    private void saveFileCache(String name, String data) {
        simpleFileCacheUtils.saveFileCache(name, data);
    }

    /**
     * Drops the cached values from memory and file. Registrations stay, so later fetches are
     * stored again.
     */
    public void clearCache() {
        synchronized (syncKey) {
            for (ConfigEntry entry : configMap.values()) {
                // A blank value makes getConfig fall back to the cleared file cache and return "",
                // and lets the next non-empty fetch be stored again.
                entry.value = "";
            }
            simpleFileCacheUtils.clear();
        }
    }

    public String getConfig(String key) {
        String result = "";

        if (!TextUtils.isEmpty(key)) {
            synchronized (syncKey) {
                if (configMap.containsKey(key)) {
                    result = configMap.get(key).value;
                }

                // An empty memory value falls back to the file. An unregistered key can still be
                // read from disk, but only a registered entry gets the file value copied back into
                // memory.
                if (TextUtils.isEmpty(result)) {
                    String strFile = readFileCache(key);
                    if (!TextUtils.isEmpty(strFile)) {
                        if (configMap.containsKey(key)) {
                            configMap.get(key).value = strFile;
                        }
                        result = strFile;
                    }
                }
            }
        }

        return result;
    }

    public void getConfigAsync(String key) {
        // 对已注册的配置异步重新请求一次
        if (!TextUtils.isEmpty(key)) {
            synchronized (syncKey) {
                if (configMap.containsKey(key)) {
                    // Unregistered keys are ignored; the fetch runs later on the fetcher thread.
                    configFetcherEngine.fetchConfig(configMap.get(key));
                }
            }
        }
    }

    public void onBackToFront() {
        configFetcherEngine.fetchAllBackToFront();
    }

    public void onDeviceChanged() {
        for (ConfigEntry entry : deviceChangedList) {
            configFetcherEngine.fetchConfig(entry);
        }
    }

    public void registerConfig(String key, int mode, IConfigRequest configRequest) {
        registerConfig(key, mode, configRequest, null);
    }


    public void registerConfig(String key, int mode, IConfigRequest request, IOnConfigChangedListener listener) {

        // An empty key or a null request is ignored without error.
        if (!TextUtils.isEmpty(key) && request != null) {
            synchronized (syncKey) {
                if (configMap.containsKey(key)) {
                    // Re-registering replaces the old entry and removes it from its event lists,
                    // so a changed mode takes effect.
                    unregisterConfig(key);
                }

                ConfigEntry configEntry = new ConfigEntry();
                configEntry.key = key;
                configEntry.mode = mode;
                configEntry.requestAdapter = new ConfigRequestAdapter(request);
                if (listener != null) {
                    configEntry.listenerAdapter = new ListenerAdapter(listener);
                }
                configMap.put(key, configEntry);

                if ((mode & MODE_BACK_TO_FRONT) != 0) {
                    backToFrontList.add(configEntry);
                }

                if ((mode & MODE_DEVICE_LIST_CHANGED) != 0) {
                    deviceChangedList.add(configEntry);
                }

                // Every registration queues an immediate fetch, whatever its mode.
                configFetcherEngine.fetchConfig(configEntry);
            }
        }
    }

    public void unregisterConfig(String key) {

        if (!TextUtils.isEmpty(key)) {
            synchronized (syncKey) {

                // Only the memory entry and its list membership are removed; the file copy stays,
                // so getConfig still returns the last stored value.
                ConfigEntry entry = configMap.remove(key);

                if (entry != null) {
                    if ((entry.mode & MODE_BACK_TO_FRONT) != 0) {
                        backToFrontList.remove(entry);
                    }

                    if ((entry.mode & MODE_DEVICE_LIST_CHANGED) != 0) {
                        deviceChangedList.remove(entry);
                    }
                }
            }
        }
    }

    void updateConfig(String key, String value) {
        synchronized (syncKey) {
            // Drops results for keys unregistered during the fetch and skips the disk write when
            // the value is unchanged.
            if (configMap.containsKey(key) && !TextUtils.equals(value, configMap.get(key).value)) {
                configMap.get(key).value = value;
                saveFileCache(key, value);
            }
        }
    }

    public interface IConfigRequest {
        String doRequest();
    }

    public interface IOnConfigChangedListener {
        void onConfigChanged(String value);

        boolean needUIThread();
    }

}
