/*
 * Routes a scanned code to the first plugin that accepts it. Each candidate is asked
 * executePlugin(context, code); the first to return true gets dealCode with the same arguments,
 * and the search stops. Candidates are the names in the caller's ScanPluginBean list, tried in
 * sorted order, or every registered plugin when that list is null or empty. The context and list
 * of the latest call are kept in static fields, and matchPlugin reads the context from there, so
 * it depends on executePlugin having stored it first.
 */
package com.aliyun.iot.aep.component.scan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class ScanManager {
    private static final String TAG = "ScanManager";

    /**
     * 指定扫码模块名称
     */
    public static final String PLUGIN_NAME = "pluginName";
    /**
     * 需要扫描的码值的处理模块的数据
     */
    public static final String PLUGIN_NAME_LIST = "pluginNameList";


    private static Context mContext;
    private static boolean mForResult = false;
    private static String mPluginName = null;
    private static ArrayList<ScanPluginBean> mPluginNameList = new ArrayList<ScanPluginBean>();

    private static ScanManager instance = null;

    public static ScanManager getInstance() {
        if (instance == null) {
            synchronized (ScanManager.class) {
                if (instance == null) {
                    instance = new ScanManager();
                }
            }
        }
        return instance;
    }

    /**
     * 执行插件
     *
     * @param context    上下文
     * @param code       扫码结果
     * @param pluginList 码值处理的插件列表
     *                   当该参数值为空或者不存在的情况下，将依次尝试ScanPluginManager的pluginMap中的插件
     *                   当不为空时，只尝试列表中的插件
     * @return 是否有插件处理了该码值
     */
    public boolean executePlugin(Context context, String code, ArrayList<ScanPluginBean> pluginList) {
        Log.i(TAG, "code = " + code);
        // Stored statically for matchPlugin and kept after the call returns; the list field refers
        // to the caller's own list, not a copy.
        mContext = context;
        mPluginNameList = pluginList;
        // A null or empty code returns false without asking any plugin.
        if (!TextUtils.isEmpty(code)) {
            if (!TextUtils.isEmpty(mPluginName) && matchPlugin(code, mPluginName)) {
                return true;
            } else {
                if (null == mPluginNameList || mPluginNameList.isEmpty()) {
                    // The registry is a HashMap, so plugins are tried in hash order, not
                    // registration order; null values are skipped.
                    for (Map.Entry<String, IScanPlugin> entry : ScanPluginManager.getInstance().getPluginList().entrySet()) {
                        IScanPlugin plugin = entry.getValue();
                        if (null != plugin) {
                            // executePlugin serves as the acceptance test; only a plugin that
                            // returns true is asked to handle the code.
                            if (plugin.executePlugin(mContext, code)) {
                                plugin.dealCode(mContext, code);
                                return true;
                            }
                        }
                    }
                } else {
                    if (mPluginNameList.size() > 1) {
                        // Sorts the caller's list in place by ScanPluginBean's natural ordering,
                        // so the caller sees the new order afterwards; names with no registered
                        // plugin are passed over.
                        Collections.sort(mPluginNameList);
                        for (int i = 0; i < mPluginNameList.size(); i++) {
                            if (matchPlugin(code, mPluginNameList.get(i).name)) {
                                return true;
                            }
                        }
                    } else {
                        // A single entry needs no sorting and is tried alone.
                        if (matchPlugin(code, mPluginNameList.get(0).name)) {
                            return true;
                        }
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 匹配对应的模块，如果存在，则直接执行其模块功能
     *
     * @param code       扫码结果
     * @param pluginName 模块名称
     * @return 是否匹配并处理
     */
    private static boolean matchPlugin(String code, String pluginName) {
        // Empty names and unregistered names give false; the plugin gets mContext from the latest
        // executePlugin call.
        if (!TextUtils.isEmpty(pluginName)) {
            IScanPlugin plugin = ScanPluginManager.getInstance().getPlugin(pluginName);
            if (null != plugin) {
                if (plugin.executePlugin(mContext, code)) {
                    plugin.dealCode(mContext, code);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 外部需要注册组件的话，就此方法即可
     * @param pluginName 该模块名称
     * @param plugin 模块类
     */
    public void registerPlugin(String pluginName, IScanPlugin plugin) {
        // Has no effect if the name is already registered; unregister first to replace a plugin.
        ScanPluginManager.getInstance().registerPlugin(pluginName, plugin);
    }

    /**
     * 外部需要卸载显有组件的话，就此方法即可
     * @param pluginName 该模块名称
     */
    public void unRegisterPlugin(String pluginName) {
        ScanPluginManager.getInstance().unRegisterPlugin(pluginName);
    }
}
