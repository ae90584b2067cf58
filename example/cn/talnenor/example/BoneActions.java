// The bone area's @ actions: what the opened bone page shows and sends back, and the container's state.
package cn.talnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.page.rn.InitializationHelper;
import com.aliyun.alink.sdk.bone.plugins.config.BoneConfig;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont.BoneReactTextShadowNode;
import com.aliyun.iot.aep.routerexternal.PluginConfigManager;
import com.aliyun.iot.aep.routerexternal.RouterExternal;

import org.json.JSONObject;

/**
 * The bone area's action (see Runner.ACTIONS): {@code @bone page}, {@code @bone pageResult json},
 * {@code @bone state name...}.
 */
public class BoneActions {

    static void run(int line, String args) throws Exception {
        String[] parts = args.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "page":
                page(line, rest);
                break;
            case "pageResult":
                pageResult(line, rest);
                break;
            case "state":
                state(line, rest);
                break;
            default:
                throw new IllegalArgumentException("@bone page|pageResult|state, not " + parts[0]);
        }
    }

    /** {@code @bone page}: prints the page the app last opened (url, plugin, bundle), or "none". */
    static void page(int line, String args) throws Exception {
        Intent intent = shadowOf(Host.page()).getNextStartedActivity();
        Runner.print(line, "page", intent == null ? "none" : extras(intent));
    }

    /**
     * {@code @bone pageResult json}: the page opened for result (launched first if it is not running)
     * ends with RESULT_OK and the extra "result" = json, as its script does; {@code @result} then
     * hands it back.
     */
    static void pageResult(int line, String args) throws Exception {
        Host.Launched launched = Host.launched() != null ? Host.launched() : Host.launchStartedActivity();
        Runner.print(line, "page", extras(launched.intent));
        launched.activity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", args));
        launched.activity().finish();
    }

    /** {@code @bone state name...}: prints the container's set-up, the plugin config and the plugins registered under the names. */
    static void state(int line, String args) throws Exception {
        JSONObject state = new JSONObject()
                .put("pluginEnv", InitializationHelper.getPluginEnv())
                .put("serverEnv", InitializationHelper.getServerEnv())
                .put("language", InitializationHelper.getLanguage())
                .put("cdnEnv", RouterExternal.getInstance().getEnv())
                .put("bizPackages", RNGlobalConfig.getBizPackages().size())
                .put("iconFont", BoneReactTextShadowNode.getFontFamilyForIconFont())
                .put("region", BoneConfig.get("region"));
        PluginConfigManager.SDKData sdk = PluginConfigManager.getInstance().getSDKData();
        if (sdk != null && sdk.sdks != null && !sdk.sdks.isEmpty()) {
            state.put("sdk", sdk.sdks.get(0).runtime + " " + sdk.sdks.get(0).ver);
        }
        JSONObject plugins = new JSONObject();
        for (String name : args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+")) {
            Class<?> cls = BonePluginRegistry.lookup(name);
            plugins.put(name, cls == null ? JSONObject.NULL : cls.getName());
        }
        Runner.print(line, "bone", state.put("plugins", plugins));
    }

    private static JSONObject extras(Intent intent) throws Exception {
        JSONObject json = new JSONObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                json.put(key, String.valueOf(extras.get(key)));
            }
        }
        return json;
    }
}
