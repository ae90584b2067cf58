package cn.talnenor.feiyan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The environment settings the modules share (KEY_ENV, KEY_HOST, KEY_LANGUAGE, KEY_PLUGIN_ENV,
 * KEY_DEVICE_ID, KEY_APPKEY): each init writes what it resolved, later inits read it.
 */
public class EnvConfigure {

    public static Map<String, String> envArgs = new ConcurrentHashMap<>();

    public static void putEnvArg(String key, String value) {
        envArgs.put(key, value);
    }
}
