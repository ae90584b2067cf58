// Replacement for the push SDK's message receiver: the app subclasses it and declares it in its
// manifest for ACTION_RECEIVE; the SDK delivers each arriving push as a broadcast to the app's
// package, and this class hands it to onNotification or onMessage.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TITLE = "title";
    /** A notification's summary, or a message's content. */
    public static final String EXTRA_BODY = "body";
    /** A notification's extra fields, as a JSON object. */
    public static final String EXTRA_EXTRA_MAP = "extraMap";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        if (TYPE_NOTIFICATION.equals(type)) {
            onNotification(context, title, body, extraMap(intent.getStringExtra(EXTRA_EXTRA_MAP)));
        } else if (TYPE_MESSAGE.equals(type)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE_ID), title, body);
        } else {
            Log.w("MessageReceiver", "unknown push type " + type);
        }
    }

    private static Map<String, String> extraMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            Log.w("MessageReceiver", "bad extraMap " + json);
        }
        return map;
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, String messageId, String title, String content);
}
