/*
 * Application-level hook for the host framework. When the app is created it starts the security
 * component and stores the application context in FeiYanGlobal, where FYUserAccountModule reads
 * it. init sets up the singleton IoT API client from a string map: it picks the environment, host
 * and language with defaults, then writes the resolved app key, host and environment back into the
 * same map. The activity lifecycle callbacks only log.
 */
package cn.talnenor.feiyan;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wireless.security.jaq.JAQException;
import com.alibaba.wireless.security.jaq.SecurityInit;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.adapter.APIGatewayHttpAdapterImpl;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Env;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.util.Map;

public class FeiYanDelegate extends ApplicationDelegate {
    static String TAG = "FY-SDK";

    @Override
    public void onApplicationCreate(Context context, AppInfo info) {
        Log.i(TAG, "onApplicationCreate");
        // Any failure of the security setup is logged and swallowed, so the context below is
        // stored in every case.
        try {
            SecurityInit.Initialize(context);
        } catch (JAQException ex) {
            Log.e(TAG, "SecurityInit-failed", ex);
        } catch (Exception ex) {
            Log.e(TAG, "SecurityInit-failed", ex);
        }
        FeiYanGlobal.setContext(context);
    }

    /**
     * The args map must be mutable, because the resolved values are written back into it; the
     * method returns 0.
     */
    public int init(Context app, SDKConfigure sdkConfigure, Map<String, String> args) {
        int ret = 0;
        Env apiEnv = Env.RELEASE;
        String env = args.get("KEY_ENV");
        // For example, "pre" selects Env.PRE and env keeps its given spelling. A missing or
        // unknown value selects RELEASE, and env becomes "RELEASE".
        if ("PRE".equalsIgnoreCase(env)) {
            apiEnv = Env.PRE;
        } else if ("TEST".equalsIgnoreCase(env)) {
            apiEnv = Env.TEST;
        } else {
            env = "RELEASE";
        }
        String host = args.get("KEY_HOST");
        // A missing or empty host is filled in by environment; for example, no KEY_ENV gives env
        // "RELEASE" and host "api.link.aliyun.com".
        if (TextUtils.isEmpty(host)) {
            if ("TEST".equals(env)) {
                host = "api-performance.aliplus.com";
            } else {
                host = "api.link.aliyun.com";
            }
        }
        String language = args.get("KEY_LANGUAGE");
        if (TextUtils.isEmpty(language)) {
            language = "zh-CN";
        }
        IoTAPIClientImpl.InitializeConfig config = new IoTAPIClientImpl.InitializeConfig();
        config.host = host;
        config.apiEnv = apiEnv;
        config.authCode = "114d";
        IoTAPIClientImpl impl = IoTAPIClientImpl.getInstance();
        impl.init(app, config);
        impl.setLanguage(language);
        // The app key is looked up with the same auth code string that was given to the client
        // config above.
        String appKey = APIGatewayHttpAdapterImpl.getAppKey(app, "114d");
        // Later readers of the map see the resolved values instead of the raw input.
        args.put("KEY_APPKEY", appKey);
        args.put("KEY_HOST", host);
        args.put("KEY_ENV", env);
        Log.i(TAG, "init => " + ret);
        return ret;
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo info) {
        Log.i(TAG, "onActivityResume");
    }

    @Override
    public void onActivityPause(Activity activity, AppInfo info) {
        Log.i(TAG, "onActivityPause");
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo info) {
        Log.i(TAG, "onActivityFinish");
    }
}
