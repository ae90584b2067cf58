/*
 * Process-wide static holder for the application context, set by FeiYanDelegate when the app is
 * created and read by FYUserAccountModule during init.
 */
package cn.talnenor.feiyan;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FeiYanGlobal {
    private static FeiYanGlobal instance = null;

    private static Context mContext;

    private static Map<String, FYPushMessageModule.FYPushMessageListener> listeners = new HashMap<>();

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        mContext = context;
    }
}
