// Replacement for the bone container's development helper: asks a development bundle server on
// the LAN for its bundle info (through the stand-in world, standin.BoneWorld) and turns that info
// into the page to open.
package com.aliyun.alink.alirn.dev;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import standin.BoneWorld;

public class BoneDevHelper {

    private static final String TAG = "BoneDevHelper";
    /** The port the development bundle server listens on. */
    static final int DEV_SERVER_PORT = 8081;

    public interface OnBondBundleInfoGetListener {
        void onSuccess(BoneBundleInfo boneBundleInfo);

        void onError(String message, Exception e);
    }

    public static class BoneBundleInfo {
        public int code;
        public JSONObject data;

        @Override
        public String toString() {
            return "BoneBundleInfo{code=" + code + ", data=" + data + "}";
        }
    }

    public static class RouterInfo {
        public String url;
        public Bundle bundle;
    }

    public BoneDevHelper() {
    }

    /** Fetches http://ip:8081/bundleInfo off the main thread; the listener is told on the main thread. */
    public void getBundleInfoAsync(Context context, final String ip, final OnBondBundleInfoGetListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String url = "http://" + ip + ":" + DEV_SERVER_PORT + "/bundleInfo";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject(BoneWorld.devServerGet(url));
                    final BoneBundleInfo info = new BoneBundleInfo();
                    info.code = body.optInt("code");
                    info.data = body.optJSONObject("data");
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "bundle info from " + url + " failed: " + e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("get bundle info failed: " + url, e);
                        }
                    });
                }
            }
        }, "bone-dev").start();
    }

    /** The page the bundle info points at and the development bundle to load it from; null when it names no page. */
    public RouterInfo handleBundleInfo(Context context, BoneBundleInfo info) {
        if (info == null || info.code != 200 || info.data == null || info.data.optString("pageUrl").isEmpty()) {
            return null;
        }
        RouterInfo routerInfo = new RouterInfo();
        routerInfo.url = info.data.optString("pageUrl");
        routerInfo.bundle = new Bundle();
        routerInfo.bundle.putString("pluginId", info.data.optString("pluginId"));
        routerInfo.bundle.putString("bundleUrl", info.data.optString("bundleUrl"));
        return routerInfo;
    }
}
