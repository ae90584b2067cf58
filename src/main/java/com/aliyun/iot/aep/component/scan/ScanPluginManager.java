/*
 * Keeps the shared name-to-plugin registry that ScanManager reads, in one lazily created instance
 * backed by a HashMap. A name keeps its first plugin until it is unregistered. getPluginList hands
 * out the live map rather than a copy, so iteration sees current entries and changes to it alter
 * the registry.
 */
package com.aliyun.iot.aep.component.scan;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ScanPluginManager {

    private static final String TAG = ScanPluginManager.class.getSimpleName();

    private static ScanPluginManager instance = null;

    public static ScanPluginManager getInstance() {
        if (instance == null) {
            synchronized (ScanPluginManager.class) {
                if (instance == null) {
                    instance = new ScanPluginManager();
                }
            }
        }
        return instance;
    }

    private Map<String, IScanPlugin> pluginMap = new HashMap<String, IScanPlugin>();

    public void registerPlugin(String pluginName, IScanPlugin plugin) {
        // A second registration under an existing name is ignored, even if the stored plugin is
        // null.
        if (!pluginMap.containsKey(pluginName)) {
            pluginMap.put(pluginName, plugin);
        }
    }

    public void unRegisterPlugin(String pluginName) {
        if (null != pluginMap && !pluginMap.isEmpty()) {
            pluginMap.remove(pluginName);
        }
    }

    /**
     * 获取已注册的插件模块
     * @param pluginName 模块名称
     * @return 返回匹配到的模块，没有配置直接返回null
     */
    public IScanPlugin getPlugin(String pluginName) {
        // Returns null for an empty name, an empty registry or an unknown name.
        if (!TextUtils.isEmpty(pluginName) && null != pluginMap && !pluginMap.isEmpty()) {
            return pluginMap.get(pluginName);
        }
        return null;
    }

    /**
     * 获取已注册的插件列表信息
     * @return 所有已注册插件
     */
    public Map<String, IScanPlugin> getPluginList() {
        return pluginMap;
    }
}
