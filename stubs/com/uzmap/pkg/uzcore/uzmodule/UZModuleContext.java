// Stand-in for the APICloud host's call context: the script's arguments and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    /** Where the host sends a callback's JSON. */
    public interface Callback {
        void onSuccess(JSONObject json);
    }

    private final JSONObject args;
    private final Context context;
    private final Callback callback;
    private volatile boolean released;

    public UZModuleContext(JSONObject args, Context context, Callback callback) {
        this.args = args == null ? new JSONObject() : args;
        this.context = context;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public long optLong(String name) {
        return args.optLong(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public Context getContext() {
        return context;
    }

    /** Sends json to the script; after deleteCallback the callback is gone and later calls are dropped. */
    public void success(JSONObject json, boolean deleteCallback) {
        synchronized (this) {
            if (released) {
                return;
            }
            released = deleteCallback;
        }
        if (callback != null) {
            callback.onSuccess(json);
        }
    }
}
