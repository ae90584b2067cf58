// Replacement for the IoT SDK's page router: resolves a page url through the plugin router config
// (PluginConfigManager.requestSinglePlugin) and opens the page container with it.
package com.aliyun.iot.aep.component.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.iot.aep.routerexternal.PluginConfigManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.BonePage;

public class Router {

    private static final String TAG = "Router";
    private static final long RESOLVE_TIMEOUT_SECONDS = 10;
    private static final Router INSTANCE = new Router();

    private Router() {
    }

    public static Router getInstance() {
        return INSTANCE;
    }

    public boolean toUrl(Context context, String url) {
        return toUrl(context, url, null);
    }

    public boolean toUrl(Context context, String url, Bundle bundle) {
        Intent intent = resolve(context, url, bundle);
        if (intent == null) {
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public boolean toUrlForResult(Activity activity, String url, int requestCode, Bundle bundle) {
        Intent intent = resolve(activity, url, bundle);
        if (intent == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /** The intent that opens url's page, or null when the router config has no page for it. */
    private Intent resolve(Context context, String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final PluginConfigManager.PluginConfigData[] config = new PluginConfigManager.PluginConfigData[1];
        final CountDownLatch latch = new CountDownLatch(1);
        PluginConfigManager.getInstance().requestSinglePlugin(url, new PluginConfigManager.OnSinglePluginRequestListener() {
            @Override
            public void onResponse(PluginConfigManager.PluginConfigData data) {
                config[0] = data;
                latch.countDown();
            }

            @Override
            public void onFailure(String error, Exception e) {
                Log.e(TAG, "router config for " + url + " failed: " + error);
                latch.countDown();
            }
        });
        try {
            latch.await(RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (config[0] == null || config[0].appConf == null || config[0].appConf.router == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String page = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        for (PluginConfigManager.PluginConfigData.RouterItem item : config[0].appConf.router.values()) {
            if (page.equals(item.url)) {
                Intent intent = new Intent(context, BonePage.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.putExtra("url", url);
                intent.putExtra("target", item.target);
                intent.putExtra("runtime", item.runtime);
                intent.putExtra("pluginId", config[0].appConf.plugin.id);
                return intent;
            }
        }
        Log.e(TAG, "no page for " + url);
        return null;
    }
}
