// Stand-in world: the bone container's part of the IoT cloud (the SDK list of
// /app/mobile/manifest/apilevel/appsdks, the router entries of /app/mobile/manifest/plugin/approuter)
// and the development bundle servers on the LAN. Every answer is computed from the request.
package standin;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the two manifest routes from in-memory tables seeded in the static block. appSdks gives
 * one SDK entry per requested runtime at the version published for the lower-cased env. appRouter
 * maps a page URL, stripped of its query, to one plugin. Every package URL and hash is derived
 * from the fixed CDN prefix. devServerGet answers for the addresses in DEV_SERVERS.
 */
public final class BoneWorld {

    public static final String APP_SDKS = "/app/mobile/manifest/apilevel/appsdks";
    public static final String APP_ROUTER = "/app/mobile/manifest/plugin/approuter";
    static final String CDN = "https://cdn.standin";

    /** The plugin pages the cloud knows: page url (no query) -> {plugin id, plugin version}. */
    static final Map<String, String[]> PAGES = new ConcurrentHashMap<>();
    /** The container SDK version published per CDN env; an env with none answers 431. */
    static final Map<String, String> SDK_VERSIONS = new ConcurrentHashMap<>();
    /** The SDK version each client (appVer, env, runtimes) was last sent; the same again answers 304. */
    static final Map<String, String> SERVED = new ConcurrentHashMap<>();
    /** Development bundle servers: host:port -> {plugin id, page url}. */
    static final Map<String, String[]> DEV_SERVERS = new ConcurrentHashMap<>();

    static {
        PAGES.put("link://router/connectConfig", new String[]{"a1ConnectCfg", "1.0.3"});
        PAGES.put("link://router/devicePanel", new String[]{"a1LampPanel", "2.1.0"});
        SDK_VERSIONS.put("release", "1.4.2");
        SDK_VERSIONS.put("test", "1.5.0");
        SDK_VERSIONS.put("development", "1.5.1");
        DEV_SERVERS.put("192.168.1.30:8081", new String[]{"a1LampPanel", "link://router/devicePanel"});
    }

    private BoneWorld() {
    }

    static void install() {
        Cloud.route(APP_SDKS, BoneWorld::appSdks);
        Cloud.route(APP_ROUTER, BoneWorld::appRouter);
    }

    /** Publishes (or, with null, withdraws) the container SDK version of a CDN env. */
    public static void publishSdk(String env, String version) {
        if (version == null) {
            SDK_VERSIONS.remove(env);
        } else {
            SDK_VERSIONS.put(env, version);
        }
    }

    static Cloud.Answer appSdks(Cloud.Request request) {
        String env = String.valueOf(request.params.get("cdnEnv")).toLowerCase(Locale.ROOT);
        String ver = SDK_VERSIONS.get(env);
        Collection<?> runtimes = (Collection<?>) request.params.get("runtimes");
        String client = request.params.get("appVer") + "|" + env + "|" + runtimes;
        if (ver == null) {
            SERVED.remove(client);
            return Cloud.Answer.error(431, "no sdk resource for this app in env " + env);
        }
        // SERVED.put returns the version sent before, so a repeat request with the same appVer,
        // env and runtimes gets 304 until publishSdk changes that env's version.
        if (ver.equals(SERVED.put(client, ver))) {
            return Cloud.Answer.error(304, "not modified");
        }
        try {
            JSONArray sdks = new JSONArray();
            for (Object runtime : runtimes) {
                sdks.put(new JSONObject().put("id", runtime + "-sdk").put("runtime", runtime).put("ver", ver)
                        .put("pkg", pkg(CDN + "/" + env + "/" + runtime + "/" + ver + "/")));
            }
            return Cloud.Answer.ok(new JSONObject().put("sdks", sdks)
                    .put("hosts", new JSONObject().put("cdn", CDN + "/" + env + "/")));
        } catch (Exception e) {
            return Cloud.Answer.error(500, e.toString());
        }
    }

    static Cloud.Answer appRouter(Cloud.Request request) {
        Uri uri = Uri.parse(String.valueOf(request.params.get("openUrl")));
        String page = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        String[] plugin = PAGES.get(page);
        if (plugin == null) {
            return Cloud.Answer.error(404, "no plugin for " + page);
        }
        String env = String.valueOf(request.params.get("cdnEnv")).toLowerCase(Locale.ROOT);
        String prefix = CDN + "/" + env + "/plugins/" + plugin[0] + "/" + plugin[1] + "/";
        try {
            JSONObject pluginJson = new JSONObject().put("id", plugin[0]).put("ver", plugin[1])
                    .put("sdkVer", SDK_VERSIONS.get(env)).put("runtime", "bone-aep-rn")
                    .put("apiLevel", request.params.get("apiLevel") == null ? 4 : request.params.get("apiLevel"))
                    .put("pkg", pkg(prefix));
            JSONObject item = new JSONObject().put("url", page).put("target", prefix + "index.js")
                    .put("type", "rn").put("configVersionId", md5(page + plugin[1]).substring(0, 8))
                    .put("runtime", "bone-aep-rn").put("apiLevel", pluginJson.get("apiLevel"));
            return Cloud.Answer.ok(new JSONObject().put("hosts", new JSONObject().put("cdn", CDN + "/" + env + "/"))
                    .put("appConf", new JSONObject().put("plugin", pluginJson)
                            .put("router", new JSONObject().put(uri.getPath().replace("/", ""), item))));
        } catch (Exception e) {
            return Cloud.Answer.error(500, e.toString());
        }
    }

    /** The development bundle server's answer to a GET of url; no server at its address -> ConnectException. */
    public static String devServerGet(String url) throws IOException {
        Uri uri = Uri.parse(url);
        String[] project = DEV_SERVERS.get(uri.getHost() + ":" + uri.getPort());
        if (project == null) {
            throw new ConnectException("failed to connect to " + uri.getHost() + ":" + uri.getPort());
        }
        if (!"/bundleInfo".equals(uri.getPath())) {
            return "{\"code\":404,\"message\":\"not found\"}";
        }
        try {
            return new JSONObject().put("code", 200).put("data", new JSONObject().put("pluginId", project[0])
                    .put("pageUrl", project[1])
                    .put("bundleUrl", "http://" + uri.getHost() + ":" + uri.getPort() + "/index.bundle?platform=android&dev=true"))
                    .toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static JSONObject pkg(String prefix) throws Exception {
        return new JSONObject().put("url", prefix + "index.js").put("zipUrl", prefix + "bundle.zip")
                .put("urlPrefix", prefix).put("md5", md5(prefix + "bundle.zip"))
                .put("sha256", hash("SHA-256", prefix + "bundle.zip"));
    }

    private static String md5(String text) throws Exception {
        return hash("MD5", text);
    }

    private static String hash(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }
}
