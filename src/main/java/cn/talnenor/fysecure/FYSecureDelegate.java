/*
 * Receives application-create and activity resume, pause and finish callbacks from
 * ApplicationDelegate and only writes one info log line per callback, leaving each event otherwise
 * unhandled.
 */
package cn.talnenor.fysecure;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class FYSecureDelegate extends ApplicationDelegate {

    /**
     * Static and not final, so all four callbacks share this value, and assigning it changes the
     * tag of every later log line.
     */
    static String TAG = "FY-SDK";

    @Override
    public void onApplicationCreate(Context context, AppInfo ai) {
        Log.i(TAG, "onApplicationCreate");
    }

    @Override
    public void onActivityResume(Activity act, AppInfo ai) {
        Log.i(TAG, "onActivityResume");
    }

    @Override
    public void onActivityPause(Activity act, AppInfo ai) {
        Log.i(TAG, "onActivityPause");
    }

    @Override
    public void onActivityFinish(Activity act, AppInfo ai) {
        Log.i(TAG, "onActivityFinish");
    }


}
