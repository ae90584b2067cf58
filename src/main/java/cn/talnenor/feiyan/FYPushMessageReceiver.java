package cn.talnenor.feiyan;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The push SDK's receiver for this app (declared in the manifest): hands each arriving
 * notification and message to every listener FYPushMessageModule keeps.
 */
public class FYPushMessageReceiver extends MessageReceiver {

    private String TAG = "FY-SDK";

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.i(TAG, "FYPushMessageReceiver onNotification -> title=" + title);
        for (FYPushMessageModule.FYPushMessageListener listener : listeners()) {
            listener.onNotification(title, summary, extraMap);
        }
    }

    @Override
    protected void onMessage(Context context, String messageId, String title, String content) {
        Log.i(TAG, "FYPushMessageReceiver onMessage -> messageId=" + messageId);
        for (FYPushMessageModule.FYPushMessageListener listener : listeners()) {
            listener.onMessage(messageId, title, content);
        }
    }

    /** A copy, so a listener may change the module's map while it is told. */
    private static List<FYPushMessageModule.FYPushMessageListener> listeners() {
        Map<String, FYPushMessageModule.FYPushMessageListener> all = FYPushMessageModule.getAllPushMessageListeners();
        return all == null ? new ArrayList<>() : new ArrayList<>(all.values());
    }
}
