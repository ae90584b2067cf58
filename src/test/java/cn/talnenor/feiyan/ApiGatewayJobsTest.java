/*
 * Robolectric tests for the API gateway bridge: FeiYan and FYApiGatewayModule calls go through
 * Host.call, sends reach Cloud routes, and each result is read from the call or from its awaited
 * JSON callbacks. The Before step restarts Host and runs cleanUp first, so the IoTAPIClientImpl
 * singleton starts with no trackers, mock providers or iotAuth provider. It also routes /test/wire
 * and / to an answer that echoes the request's scheme, host, path and language. Tests check that
 * env, host, scheme and language set through the bridge reach the wire, and that trackers and mock
 * providers see sends in the expected order.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wireless.security.jaq.SecurityInit;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;

import cn.talnenor.example.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Cloud;

/** API gateway jobs: FeiYan's and FYApiGatewayModule's client calls, the security guard. */
@RunWith(RobolectricTestRunner.class)
public class ApiGatewayJobsTest {

    /**
     * Wait limit handed to every Call.await in this class.
     */
    private static final long T = 5000;
    private static final String API = "FYApiGatewayModule";

    @Before
    public void start() throws Exception {
        Host.start();
        // cleanUp also runs here, so anything left over from an earlier test is gone before the
        // routes are set.
        cleanUp();
        // The answer joins the request's scheme, host, path and language with spaces, e.g. https
        // h.example.com /test/wire zh-CN, so one data string shows all four.
        Cloud.Route wire = r -> Cloud.Answer.ok(r.scheme + " " + r.host + " " + r.path + " " + r.language);
        Cloud.route("/test/wire", wire);
        // The root route answers a send whose empty path is sent as /.
        Cloud.route("/", wire);
    }

    @After
    public void cleanUp() {
        IoTAPIClientImpl client = IoTAPIClientImpl.getInstance();
        client.clearTracker();
        // Covers the demo name and the ids 1 to 6 that the registrations in these tests may
        // receive.
        for (String key : Arrays.asList("demo", "1", "2", "3", "4", "5", "6")) {
            client.unregisterIoTMockProvider(key);
        }
        client.unregisterIoTAuthProvider("iotAuth");
    }

    private static JSONObject event(Host.Call call, String name) {
        return call.await(json -> name.equals(json.optString("listener")), T);
    }

    private static Object wireData(String module, String method, String args) throws Exception {
        Host.Call send = Host.call(module, method, args);
        JSONObject json = event(send, "onResponse");
        assertNotNull(json);
        // Some callbacks carry the answer as a JSON string under response and others carry data at
        // the top level; either way the data field is returned.
        return json.has("response") ? new JSONObject(json.getString("response")).get("data") : json.get("data");
    }

    @Test
    public void feiYanSecurityInitAndSetGlobalUserData() {
        assertNull(Host.call("FeiYan", "securityInit", "{}").error);
        assertNull(Host.call("FeiYan", "setGlobalUserData", "{\"key\":\"tag\",\"value\":\"v1\"}").error);
        // The value set through FeiYan is read back from SecurityInit, and the module's own setter
        // answers true.
        assertEquals("v1", SecurityInit.getGlobalUserData("tag"));
        assertEquals(true, Host.call(API, "setGlobalUserData", "{\"key\":\"k\",\"value\":\"v2\"}").result);
        assertEquals("v2", SecurityInit.getGlobalUserData("k"));
    }

    @Test
    public void feiYanIotApiInitSetsTheHostAndLanguageReachesTheCloud() throws Exception {
        // Even though init_sync set a PRE host, after iotApiInit both modules report
        // api.link.aliyun.com as the default host, and the language set through FeiYan shows up on
        // the wire.
        Host.call(API, "init_sync", "{\"env\":\"PRE\",\"host\":\"pre.example.com\"}");
        Host.call("FeiYan", "iotApiInit", "{}");
        Host.call("FeiYan", "setLanguage", "{\"language\":\"en-US\"}");
        assertEquals("api.link.aliyun.com", Host.call("FeiYan", "getDefaultHost", "{}").result);
        assertEquals("api.link.aliyun.com", Host.call(API, "getDefaultHost", "{}").result);
        assertEquals("https api.link.aliyun.com /test/wire en-US",
                wireData("FeiYan", "sendIoTAPIClient", "{\"path\":\"/test/wire\",\"params\":{}}"));
        // no params: sent with none
        assertEquals("https api.link.aliyun.com /test/wire en-US",
                wireData("FeiYan", "sendIoTAPIClient", "{\"path\":\"/test/wire\"}"));
    }

    @Test
    public void feiYanSendUsesSchemeOneOrTwoAndEchoesParams() throws Exception {
        Host.call(API, "setLanguage", "{\"language\":\"zh-CN\"}");
        // Scheme 1 sends over https and 2 over http, and a host in the args overrides the default
        // host.
        assertEquals("https h.example.com /test/wire zh-CN", wireData("FeiYan", "sendIoTAPIClient",
                "{\"scheme\":1,\"host\":\"h.example.com\",\"path\":\"/test/wire\",\"params\":{}}"));
        assertEquals("http h.example.com /test/wire zh-CN", wireData("FeiYan", "sendIoTAPIClient",
                "{\"scheme\":2,\"host\":\"h.example.com\",\"path\":\"/test/wire\",\"params\":{}}"));
        JSONObject echo = (JSONObject) wireData("FeiYan", "sendIoTAPIClient",
                "{\"scheme\":2,\"path\":\"/demo/echo\",\"apiVersion\":\"1.0.2\",\"params\":{\"a\":1,\"b\":{\"c\":\"d\"}}}");
        assertEquals(1, echo.getInt("a"));
        assertEquals("d", echo.getJSONObject("b").getString("c"));
    }

    @Test
    public void feiYanTrackerCallsKeepSendsAnswering() throws Exception {
        assertNull(Host.call("FeiYan", "registerTracker", "{}").error);
        assertNull(Host.call("FeiYan", "unregisterTracker", "{}").error);
        assertNull(Host.call("FeiYan", "clearTracker", "{}").error);
        // A send still answers after the tracker register, unregister and clear calls with empty
        // args.
        assertNotNull(wireData("FeiYan", "sendIoTAPIClient", "{\"path\":\"/demo/echo\",\"params\":{\"a\":1}}"));
    }

    @Test
    public void feiYanMockProviderHoldsLaterSendsUntilUnregistered() throws Exception {
        Host.Call mock = Host.call("FeiYan", "registerMockProvider", "{\"mock\":\"demo\"}");
        assertEquals(1, Host.call("FeiYan", "hasIoTMockProvider", "{\"mock\":\"demo\"}").result);
        assertTrue(IoTAPIClientImpl.getInstance().hasIoTMockProvider("demo"));
        // With the mock registered, the mock sees the request and its path, and the send itself
        // gets no callback during the idle wait.
        Host.Call held = Host.call("FeiYan", "sendIoTAPIClient", "{\"path\":\"/demo/held\",\"params\":{\"a\":1}}");
        JSONObject intercepted = event(mock, "onInterceptSend");
        assertEquals("/demo/held", new JSONObject(intercepted.getString("ioTRequest")).getString("path"));
        Host.idle(300);
        assertTrue(held.callbacks.isEmpty());
        Host.call("FeiYan", "unregisterIoTMockProvider", "{\"mock\":\"demo\"}");
        assertFalse(IoTAPIClientImpl.getInstance().hasIoTMockProvider("demo"));
    }

    @Test
    public void initSyncResolvesEnvAndHostIntoEnvArgs() {
        // Each row holds the init args, the expected KEY_ENV and the expected KEY_HOST. The env
        // keeps its case (test stays lowercase), an empty host falls back to the env's default,
        // and an unknown env such as STAGING becomes RELEASE.
        String[][] cases = {
                {"{\"env\":\"TEST\"}", "TEST", "api-performance.aliplus.com"},
                {"{\"env\":\"test\"}", "test", "api-performance.aliplus.com"},
                {"{\"env\":\"TEST\",\"host\":\"\"}", "TEST", "api-performance.aliplus.com"},
                {"{\"env\":\"PRE\",\"host\":\"\"}", "PRE", "api.link.aliyun.com"},
                {"{\"env\":\"PRE\",\"host\":\"pre.example.com\"}", "PRE", "pre.example.com"},
                {"{\"env\":\"STAGING\",\"host\":\"\"}", "RELEASE", "api.link.aliyun.com"},
        };
        for (String[] c : cases) {
            // init_sync answers 0, the app key is the same for every env, and getDefaultHost
            // follows the resolved host.
            assertEquals(c[0], 0, Host.call(API, "init_sync", c[0]).result);
            assertEquals(c[0], c[1], EnvConfigure.envArgs.get("KEY_ENV"));
            assertEquals(c[0], c[2], EnvConfigure.envArgs.get("KEY_HOST"));
            assertEquals(c[0], "fy-demo-appkey", EnvConfigure.envArgs.get("KEY_APPKEY"));
            assertEquals(c[0], c[2], Host.call(API, "getDefaultHost", "{}").result);
        }
    }

    @Test
    public void delegateInitWritesResolvedValuesBack() {
        Map<String, String> args = new HashMap<>();
        args.put("KEY_ENV", "TEST");
        SDKConfigure configure = new SDKConfigure("APIGateway", "0.0.1", FeiYanDelegate.class.getName());
        // init returns 0 and fills the missing host and app key into the caller's own map, keeping
        // the given env.
        assertEquals(0, new FeiYanDelegate().init(RuntimeEnvironment.getApplication(), configure, args));
        assertEquals("TEST", args.get("KEY_ENV"));
        assertEquals("api-performance.aliplus.com", args.get("KEY_HOST"));
        assertEquals("fy-demo-appkey", args.get("KEY_APPKEY"));
    }

    @Test
    public void sendSyncAnswersWithParamsEchoedAndArraysAsStrings() throws Exception {
        Host.Call send = Host.call(API, "send_sync",
                "{\"path\":\"/demo/echo\",\"params\":{\"name\":\"lamp\",\"ids\":[1,true]}}");
        // send_sync answers the string 1 at once; the cloud's answer arrives later as onResponse.
        assertEquals("1", send.result);
        JSONObject json = event(send, "onResponse");
        assertEquals(200, json.getInt("code"));
        assertEquals("success", json.getString("message"));
        assertEquals("lamp", json.getJSONObject("data").getString("name"));
        JSONArray ids = json.getJSONObject("data").getJSONArray("ids");
        // Array elements come back as strings, so [1,true] echoes as "1" and "true".
        assertEquals(Arrays.asList("1", "true"), Arrays.asList(ids.get(0), ids.get(1)));
    }

    @Test
    public void sendSyncSchemeTextAndEmptyFieldsKeepDefaults() throws Exception {
        Host.call(API, "init_sync", "{\"env\":\"RELEASE\"}");
        Host.call(API, "setLanguage", "{\"language\":\"en-US\"}");
        // The scheme text http gives http, and other text such as FTP falls back to https; an
        // empty host and an empty path fall back to the default host and /.
        assertEquals("http api.link.aliyun.com /test/wire en-US",
                wireData(API, "send_sync", "{\"scheme\":\"http\",\"path\":\"/test/wire\"}"));
        assertEquals("https h.example.com /test/wire en-US",
                wireData(API, "send_sync", "{\"scheme\":\"FTP\",\"host\":\"h.example.com\",\"path\":\"/test/wire\"}"));
        assertEquals("https api.link.aliyun.com / en-US", wireData(API, "send_sync", "{\"host\":\"\",\"path\":\"\"}"));
    }

    @Test
    public void trackerSeesEachSendUntilUnregisteredOrCleared() throws Exception {
        Host.Call tracker = Host.call(API, "registerTracker", "{}");
        wireData(API, "send_sync", "{\"path\":\"/demo/echo\"}");
        assertNotNull(event(tracker, "onResponse"));
        // One send reaches a tracker as four callbacks, in this order.
        assertEquals(Arrays.asList("onSend", "onRealSend", "onRawResponse", "onResponse"), names(tracker.callbacks));
        // unregisterTracker takes the id that registerTracker returned and answers 1 when it
        // removed a tracker, or 0 for an unknown id.
        assertEquals(1, Host.call(API, "unregisterTracker", "{\"listenerId\":\"" + tracker.result + "\"}").result);
        assertEquals(0, Host.call(API, "unregisterTracker", "{\"listenerId\":\"99\"}").result);
        Host.Call cleared = Host.call(API, "registerTracker", "{}");
        // clearTracker removes every tracker, so the next send reaches neither the unregistered
        // tracker, still at four callbacks, nor the cleared one.
        assertEquals(1, Host.call(API, "clearTracker", "{}").result);
        wireData(API, "send_sync", "{\"path\":\"/demo/echo\"}");
        Host.idle(200);
        assertEquals(4, tracker.callbacks.size());
        assertTrue(cleared.callbacks.isEmpty());
    }

    @Test
    public void mockProviderInterceptsAndTheSendStillAnswersInOrder() throws Exception {
        List<String> order = new ArrayList<>();
        // The third argument records each callback's listener name into order as it arrives.
        Host.Call tracker = Host.call(API, "registerTracker", "{}", json -> record(order, "tracker", json));
        Host.Call mock = Host.call(API, "registerMockProvider", "{}", json -> record(order, "mock", json));
        assertEquals(true, Host.call(API, "hasIoTMockProvider", "{\"listenerId\":\"" + mock.result + "\"}").result);
        Host.Call send = Host.call(API, "send_sync", "{\"path\":\"/demo/echo\",\"params\":{\"y\":2}}",
                json -> record(order, "send", json));
        // The mock's onInterceptResponse carries the echoed params.
        assertEquals(2, event(mock, "onInterceptResponse").getJSONObject("data").getInt("y"));
        assertNotNull(event(send, "onResponse"));
        assertNotNull(event(mock, "onInterceptSend"));
        // onInterceptSend is left out of the order check, so only its arrival is asserted; the
        // rest must run tracker, then send, then mock.
        order.remove("mock:onInterceptSend");
        assertEquals(Arrays.asList("tracker:onSend", "tracker:onRealSend", "tracker:onRawResponse",
                "tracker:onResponse", "send:onResponse", "mock:onInterceptResponse"), order);
        // Unregistering with the mock's id answers 1, after which hasIoTMockProvider reads false
        // and a second unregister answers 0.
        assertEquals(1, Host.call(API, "unregisterIoTMockProvider", "{\"listenerId\":\"" + mock.result + "\"}").result);
        assertEquals(false, Host.call(API, "hasIoTMockProvider", "{\"listenerId\":\"" + mock.result + "\"}").result);
        assertEquals(0, Host.call(API, "unregisterIoTMockProvider", "{\"listenerId\":\"" + mock.result + "\"}").result);
        assertNotNull(tracker.result);
    }

    @Test
    public void authTypeWithoutAProviderFailsTheSend() throws Exception {
        Host.Call none = Host.call(API, "send_sync", "{\"authType\":\"iotAuth\",\"path\":\"/demo/echo\"}");
        // With authType set and no provider registered, the send answers onFailure with exactly
        // this message.
        assertEquals("no IoTAuthProvider registered for authType iotAuth",
                event(none, "onFailure").getString("errorMsg"));
    }

    /**
     * synchronized, so appends from callbacks delivered on different threads do not collide on the
     * ArrayList.
     */
    private static synchronized void record(List<String> order, String who, JSONObject json) {
        order.add(who + ":" + json.optString("listener"));
    }

    private static List<String> names(List<JSONObject> callbacks) {
        // Listener names in arrival order, for comparison with an expected list.
        List<String> names = new ArrayList<>();
        for (JSONObject json : callbacks) {
            names.add(json.optString("listener"));
        }
        return names;
    }
}
