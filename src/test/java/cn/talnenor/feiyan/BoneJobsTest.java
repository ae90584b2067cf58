/*
 * Drives the Bone container, router and plugin config jobs through Host calls under Robolectric,
 * then checks the state those calls leave in the container, router and config singletons. Before
 * each test, a Host page is started, FeiYan's boneMobileInit is called, and the setup waits until
 * PluginConfigManager holds SDK data, so every test begins with a fetched SDK config. Calls go
 * either to FeiYan or to FYBoneMobileModule. A "_sync" method gives a direct value in call.result,
 * and any later answer arrives in the call's callbacks. Activities that the calls start are read
 * back from the page's shadow, and page results are fed back through Host.deliverResult.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThing;
import com.aliyun.alink.page.rn.InitializationHelper;
import com.aliyun.alink.sdk.bone.plugins.config.BoneConfig;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont.BoneReactTextShadowNode;
import com.aliyun.iot.aep.configmanager.SimpleConfigManager;
import com.aliyun.iot.aep.routerexternal.PluginConfigManager;
import com.aliyun.iot.aep.routerexternal.RouterExternal;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTMockProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.connectchannel.BoneChannel;
import com.aliyun.iot.aep.sdk.login.plugin.BoneUserAccountPlugin;
import com.facebook.react.FrescoPackage;

import cn.talnenor.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.BoneWorld;

/** Bone container, router and plugin config jobs. */
@RunWith(RobolectricTestRunner.class)
public class BoneJobsTest {

    /**
     * Timeout in milliseconds for every waitFor and await here; waitFor gives up silently after
     * it, so a late answer shows up as a failed assertion rather than a hang.
     */
    private static final long T = 5000;
    /**
     * Module name used for the "_sync" variants of the jobs FeiYan also offers.
     */
    private static final String BONE = "FYBoneMobileModule";
    /**
     * Activity from Host.start; opened() reads the activities it has started.
     */
    private Activity page;

    @Before
    public void start() throws Exception {
        page = Host.start();
        // boneMobileInit fetches the SDK config asynchronously, so the next line waits until the
        // data is stored; if it never arrives, waitFor returns after T and later assertions fail
        // instead.
        Host.call("FeiYan", "boneMobileInit", "{}");
        waitFor(() -> PluginConfigManager.getInstance().getSDKData() != null);
    }

    /**
     * Polls the condition and idles Host for 20 ms between checks, so queued work can run; it
     * stops as soon as the condition is true or T ms have passed, never throws, and leaves callers
     * to assert the outcome.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + T;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.idle(20);
        }
    }

    private Intent opened() {
        // Each call takes the next started intent off the shadow's queue, so one opened() consumes
        // one activity; it returns null when none is queued.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void boneMobileInitSetsUpContainerAndFetchesSdkConfig() {
        // Defaults left by boneMobileInit: release plugin env, production server env, zh-CN
        // language and a release router env.
        assertEquals("release", InitializationHelper.getPluginEnv());
        assertEquals("production", InitializationHelper.getServerEnv());
        assertEquals("zh-CN", InitializationHelper.getLanguage());
        assertEquals("release", RouterExternal.getInstance().getEnv());
        List<?> packages = RNGlobalConfig.getBizPackages();
        // FrescoPackage must come last among the biz packages.
        assertTrue(packages.get(packages.size() - 1) instanceof FrescoPackage);
        assertEquals("bone-aep-rn", PluginConfigManager.getInstance().getSDKData().sdks.get(0).runtime);
    }

    @Test
    public void initSyncMapsEnvAndSetsRegion() {
        // Each pair is the env sent and the server env expected: RELEASE gives production, PRE
        // gives test, TEST gives development, and a value outside these ("staging") passes through
        // unchanged.
        String[][] cases = {{"RELEASE", "production"}, {"PRE", "test"}, {"TEST", "development"}, {"staging", "staging"}};
        for (String[] c : cases) {
            Host.Call call = Host.call(BONE, "init_sync", "{\"env\":\"" + c[0] + "\",\"pluginEnv\":\"test\"}");
            // A result of 0 means init_sync accepted the arguments.
            assertEquals(0, call.result);
            assertEquals(c[1], InitializationHelper.getServerEnv());
        }
        // The pluginEnv "test" sent with every case has become the router env.
        assertEquals("test", RouterExternal.getInstance().getEnv());
        // With no arguments, init_sync falls back to the production server env and the plugin env
        // "RELEASE", upper case unlike the "release" boneMobileInit leaves; it also sets the
        // region and the icon font family.
        Host.call(BONE, "init_sync", "{}");
        assertEquals("production", InitializationHelper.getServerEnv());
        assertEquals("RELEASE", InitializationHelper.getPluginEnv());
        assertEquals("china", BoneConfig.get("region"));
        assertEquals("demoapp_iconfont_20180118", BoneReactTextShadowNode.getFontFamilyForIconFont());
    }

    @Test
    public void routerToUrlOpensTheConfiguredPage() {
        // The started intent carries the url unchanged, query included, plus the pluginId that the
        // config maps to its path.
        Host.call("FeiYan", "routerToUrl", "{\"url\":\"link://router/connectConfig?from=home\"}");
        Intent intent = opened();
        assertEquals("link://router/connectConfig?from=home", intent.getStringExtra("url"));
        assertEquals("a1ConnectCfg", intent.getStringExtra("pluginId"));

        // The _sync variant returns true when a page opens; for a path with no configured plugin
        // it returns false, and assertNull(opened()) proves no activity was started.
        assertEquals(true, Host.call(BONE, "routerToUrl_sync", "{\"url\":\"link://router/devicePanel\"}").result);
        assertEquals("a1LampPanel", opened().getStringExtra("pluginId"));
        assertEquals(false, Host.call(BONE, "routerToUrl_sync", "{\"url\":\"link://router/noSuchPage\"}").result);
        assertNull(opened());
    }

    @Test
    public void routerToUrlForResultGetsThePageResult() throws Exception {
        // The page is started for a result; launchStartedActivity creates it so that results can
        // be delivered back with the same request code 7.
        Host.Call call = Host.call("FeiYan", "routerToUrlForResult",
                "{\"url\":\"link://router/devicePanel\",\"requestCode\":7,\"productKey\":\"a1LampPk\"}");
        Host.Launched launched = Host.launchStartedActivity();
        assertEquals(7, launched.requestCode);
        assertEquals("a1LampPk", launched.intent.getStringExtra("productKey"));
        // a result with no data, or one that is not JSON, leaves the call pending
        launched.activity().setResult(Activity.RESULT_OK);
        Host.deliverResult(launched.activity(), 7);
        launched.activity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", "done"));
        Host.deliverResult(launched.activity(), 7);
        assertTrue(call.callbacks.isEmpty());
        // Only a "result" extra that parses as a JSON object completes the call, and its fields
        // become the answer that await returns.
        launched.activity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", "{\"status\":\"bound\"}"));
        Host.deliverResult(launched.activity(), 7);
        assertEquals("bound", call.await(T).optString("status"));
    }

    @Test
    public void routerToUrlForResultSyncGetsResultAndRaw() throws Exception {
        Host.Call call = Host.call(BONE, "routerToUrlForResult_sync",
                "{\"url\":\"link://router/devicePanel\",\"requestCode\":9,\"productKey\":\"a1PlugPk\"}");
        // The call returns true at once because the page opened, while the page's answer comes
        // later through the callbacks.
        assertEquals(true, call.result);
        Host.Launched launched = Host.launchStartedActivity();
        // no data: nothing yet
        launched.activity().setResult(Activity.RESULT_OK);
        Host.deliverResult(launched.activity(), 9);
        assertTrue(call.callbacks.isEmpty());
        launched.activity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", "{\"status\":\"renamed\"}"));
        // Host.deliverResult without arguments delivers the result set just before, as the answer
        // below shows.
        Host.deliverResult();
        JSONObject result = call.await(T);
        assertEquals("renamed", result.optString("status"));
        // Besides the parsed fields, the sync answer carries the raw result string under "result".
        assertEquals("{\"status\":\"renamed\"}", result.optString("result"));
    }

    @Test
    public void getBundleInfoAsyncOpensTheDevelopmentPage() {
        Host.call("FeiYan", "getBundleInfoAsync", "{\"ip\":\"192.168.1.30\"}");
        final Intent[] intent = new Intent[1];
        // The page starts asynchronously, so opened() is polled; a one-element array holds the
        // intent because the lambda can only capture effectively final locals.
        waitFor(() -> (intent[0] = opened()) != null);
        assertEquals("link://router/devicePanel", intent[0].getStringExtra("url"));
        assertEquals("http://192.168.1.30:8081/index.bundle?platform=android&dev=true", intent[0].getStringExtra("bundleUrl"));
    }

    @Test
    public void getBundleInfoAsyncSyncAnswersSuccessOrError() {
        // The sync variant answers through a "listener" field: onSuccess with code 200 and the
        // plugin data, or onError with errorCode -1 and a message that names the address asked
        // for.
        Host.Call ok = Host.call(BONE, "getBundleInfoAsync_sync", "{\"ip\":\"192.168.1.30\"}");
        JSONObject success = ok.await(T);
        assertEquals("onSuccess", success.optString("listener"));
        assertEquals(200, success.optInt("code"));
        assertEquals("a1LampPanel", success.optJSONObject("data").optString("pluginId"));

        JSONObject error = Host.call(BONE, "getBundleInfoAsync_sync", "{\"ip\":\"192.168.1.99\"}").await(T);
        assertEquals("onError", error.optString("listener"));
        assertEquals(-1, error.optInt("errorCode"));
        assertTrue(error.optString("errorMsg").contains("192.168.1.99"));
    }

    @Test
    public void boneRegisterCallsRegisterPlugins() {
        // Each FeiYan register call must return without error; the registry is checked afterwards.
        for (String m : new String[]{"boneRegisterUserAccount", "boneRegisterThing", "boneRegisterLocalDeviceMgr", "boneRegisterChannel"}) {
            assertNull(Host.call("FeiYan", m, "{}").error);
        }
        assertSame(BoneUserAccountPlugin.class, BonePluginRegistry.lookup("BoneUserAccount"));
        assertSame(BoneThing.class, BonePluginRegistry.lookup("BoneThing"));
        // The registration of BoneLocalDeviceMgr is checked only by presence, not by class.
        assertNotNull(BonePluginRegistry.lookup("BoneLocalDeviceMgr"));
        assertSame(BoneChannel.class, BonePluginRegistry.lookup("BoneChannel"));
        // The sync variants still return 0 when their plugins were already registered by the loop
        // above.
        assertEquals(0, Host.call(BONE, "boneRegisterUserAccount_sync", "{}").result);
        assertEquals(0, Host.call(BONE, "boneRegisterChannel_sync", "{}").result);
    }

    @Test
    public void singlePluginAnswerIsCachedForWhenTheRequestFails() throws Exception {
        PluginConfigManager manager = PluginConfigManager.getInstance();
        // A copy-on-write list lets the listener add answers from another thread while waitFor
        // reads the size.
        List<Object> answers = new CopyOnWriteArrayList<>();
        PluginConfigManager.OnSinglePluginRequestListener listener = new PluginConfigManager.OnSinglePluginRequestListener() {
            @Override
            public void onResponse(PluginConfigManager.PluginConfigData data) {
                answers.add(data.appConf.plugin.id);
            }

            @Override
            public void onFailure(String error, Exception e) {
                answers.add(error);
            }
        };
        // The first request goes out normally and records the plugin id, which also fills the
        // manager's cache for this url.
        manager.requestSinglePlugin("link://router/connectConfig", listener);
        waitFor(() -> answers.size() == 1);
        // The "offline" mock provider fails every send with UnknownHostException, so every request
        // after it fails at the network.
        IoTAPIClientImpl.getInstance().registerMockProvider("offline", new IoTMockProvider() {
            @Override
            public void onInterceptSend(IoTRequest request, IoTRequestPayload payload, IoTRequestPayloadCallback callback) {
                callback.onIoTRequestPayloadFailed(new java.net.UnknownHostException("offline"));
            }
        });
        // The finally block unregisters the mock, so later requests are not failed.
        try {
            // With the network failing, the url fetched before still answers with its plugin id,
            // and the url never fetched gets the failure message.
            manager.requestSinglePlugin("link://router/connectConfig", listener);
            manager.requestSinglePlugin("link://router/neverFetched", listener);
            waitFor(() -> answers.size() == 3);
        } finally {
            IoTAPIClientImpl.getInstance().unregisterIoTMockProvider("offline");
        }
        assertEquals("a1ConnectCfg", answers.get(0));
        // The two offline answers can come in either order, so lastIndexOf above zero shows the
        // cached id was given a second time.
        assertTrue(answers.contains("a1ConnectCfg") && answers.lastIndexOf("a1ConnectCfg") > 0);
        // The failure text is checked exactly as the code spells it.
        assertTrue(answers.contains("netwrok error"));

        // updatePluginData stores a value per plugin id; getPluginData returns it, "" for the
        // empty id and null for an id never stored.
        manager.updatePluginData("a1ConnectCfg", "md5-1");
        assertEquals("md5-1", manager.getPluginData("a1ConnectCfg"));
        assertEquals("", manager.getPluginData(""));
        assertNull(manager.getPluginData("unknown"));
    }

    @Test
    public void sdkConfigChangeNotModifiedNoResourceAndRestore() throws Exception {
        PluginConfigManager manager = PluginConfigManager.getInstance();
        SimpleConfigManager configs = SimpleConfigManager.getInstance(null);
        List<String> told = new CopyOnWriteArrayList<>();
        // The listener records the first SDK's version on each change notice.
        PluginConfigManager.OnSDKConfigChangeListener listener = data -> told.add(data.sdks.get(0).ver);
        manager.addSDKConfigChangeListener(listener);
        try {
            // BoneWorld.publishSdk sets what the next fetch receives, and onBackToFront triggers
            // that fetch; the notice for 1.6.0 is awaited.
            BoneWorld.publishSdk("release", "1.6.0");
            configs.onBackToFront();
            waitFor(() -> !told.isEmpty());
            assertEquals("1.6.0", manager.getSDKData().sdks.get(0).ver);
            configs.onBackToFront(); // 304: unchanged, nobody told
            BoneWorld.publishSdk("release", null);
            configs.onBackToFront(); // 431: no SDK data
            // The no-resource answer clears the SDK data to null.
            waitFor(() -> manager.getSDKData() == null);
            assertNull(manager.getSDKData());
            // Only the 1.6.0 change was told; neither the 304 nor the 431 answer notifies
            // listeners.
            assertEquals(1, told.size());
        } finally {
            // Publishing 1.4.2 again restores the stored config; the listener stays registered
            // until that notice arrives, and is removed afterwards.
            BoneWorld.publishSdk("release", "1.4.2");
            configs.onBackToFront();
            // told once the new config is stored (the SDK data is set before that)
            waitFor(() -> told.contains("1.4.2"));
            manager.removeChangeListener(listener);
        }
        // the config is kept encrypted; a later init (a new process) restores it from the file cache
        assertFalse(configs.getConfig("pluginConfig").startsWith("{"));
        // The private constructor is opened by reflection to make a second manager, as a new
        // process would; its init reads 1.4.2 from the cached file.
        Constructor<PluginConfigManager> constructor = PluginConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        PluginConfigManager later = constructor.newInstance();
        later.init(RuntimeEnvironment.getApplication());
        assertEquals("1.4.2", later.getSDKData().sdks.get(0).ver);
        // the fetch that init queued stores again; fetches run in order, so wait for one queued after it
        List<String> fetched = new CopyOnWriteArrayList<>();
        // This manual config's fetcher only records "done" and returns ""; since fetches run in
        // order, seeing it run means init's queued fetch has finished. It is unregistered right
        // after.
        configs.registerConfig("cfg_after", SimpleConfigManager.MODE_MANUAL, () -> {
            fetched.add("done");
            return "";
        });
        waitFor(() -> !fetched.isEmpty());
        configs.unregisterConfig("cfg_after");

        // cleanConfig leaves the stored plugin config as "".
        manager.cleanConfig();
        assertEquals("", configs.getConfig("pluginConfig"));
    }
}
