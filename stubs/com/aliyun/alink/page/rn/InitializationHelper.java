// Replacement for the bone (React Native) container's set-up entry: keeps the environments and
// language, gives the router its plugin environment and starts the plugin config manager.
package com.aliyun.alink.page.rn;

import android.content.Context;
import android.util.Log;

import com.aliyun.iot.aep.routerexternal.PluginConfigManager;
import com.aliyun.iot.aep.routerexternal.RouterExternal;

public final class InitializationHelper {

    private static final String TAG = "InitializationHelper";

    private static volatile String pluginEnv;
    private static volatile String serverEnv;
    private static volatile String language;

    private InitializationHelper() {
    }

    public static void initialize(Context context, String pluginEnv, String serverEnv, String language) {
        Log.d(TAG, "initialize pluginEnv=" + pluginEnv + " serverEnv=" + serverEnv + " language=" + language);
        InitializationHelper.pluginEnv = pluginEnv;
        InitializationHelper.serverEnv = serverEnv;
        InitializationHelper.language = language;
        RouterExternal.getInstance().setEnv(pluginEnv);
        PluginConfigManager.getInstance().init(context);
    }

    public static String getPluginEnv() {
        return pluginEnv;
    }

    public static String getServerEnv() {
        return serverEnv;
    }

    public static String getLanguage() {
        return language;
    }
}
