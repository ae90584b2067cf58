/*
 * Checks the mobile channel calls of FeiYan and FYMobileChannelModule, and LogUpload's uploads,
 * against ChannelWorld, which is reset with Devices before each test. connect() configures the
 * channel through FeiYan and waits for CONNECTED, and each test that expects a subscribe, publish,
 * request or bind to succeed starts with it. FeiYan reports states as names such as "CONNECTED",
 * while the module's init_sync and startConnect callbacks report numbers, and states() reads
 * either form as text. The module's un-calls return 1 for an id or topic they know and 0
 * otherwise. Without a connection, calls fail with code 4101.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.alink.business.devicecenter.api.log.LogUpload;
import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.PersistentConnectInfo;

import cn.talnenor.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.ChannelWorld;
import standin.Devices;

/** Mobile channel jobs: FeiYan's and FYMobileChannelModule's channel calls, LogUpload. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    private static final long T = 5000;
    private static final String MC = "FYMobileChannelModule";

    @Before
    public void start() throws Exception {
        Host.start();
        ChannelWorld.reset();
        Devices.reset();
    }

    private static JSONObject event(Host.Call call, String name) {
        return call.await(json -> name.equals(json.optString("listener")), T);
    }

    /**
     * Collects mobileConnectState from every callback so far through opt().toString(), so a name
     * such as "CONNECTED" and a number such as 1 both become text; each callback is expected to
     * carry the field.
     */
    private static List<String> states(Host.Call call) {
        List<String> states = new ArrayList<>();
        for (JSONObject json : call.callbacks) {
            states.add(json.opt("mobileConnectState").toString());
        }
        return states;
    }

    private static void connect() {
        // Config callbacks report each state, and the wait ends at the first CONNECTED.
        Host.Call config = Host.call("FeiYan", "mobileChannelConfig", "{\"appkey\":\"demo-appkey\"}");
        assertNotNull(config.await(json -> "CONNECTED".equals(json.optString("mobileConnectState")), T));
    }

    /** The device app's part: opens the device's persistent connection. */
    private static void openDeviceConnection(String productKey, String deviceName) {
        // LogUpload later reads this product key and device name as its connection info.
        PersistentConnectInfo info = new PersistentConnectInfo();
        info.productKey = productKey;
        info.deviceName = deviceName;
        ConnectSDK.getInstance().registerPersistentConnect(info);
    }

    @Test
    public void feiYanMobileChannelConfigReportsEachStateToItsAndRegisteredListeners() {
        // A listener registered with flag 1 hears the states of a connection started after it,
        // until it is unregistered.
        Host.Call registered = Host.call("FeiYan", "registerConnectListener", "{\"flag\":1}");
        Host.Call config = Host.call("FeiYan", "mobileChannelConfig", "{\"appkey\":\"demo-appkey\"}");
        assertNotNull(config.await(json -> "CONNECTED".equals(json.optString("mobileConnectState")), T));
        // The config call's own callbacks see exactly CONNECTING and then CONNECTED.
        assertEquals(List.of("CONNECTING", "CONNECTED"), states(config));
        assertNotNull(registered.await(json -> "CONNECTED".equals(json.optString("mobileConnectState")), T));
        assertNull(Host.call("FeiYan", "unRegisterConnectListener", "{}").error);
        // unregistered: the next connection's states no longer reach it
        int heard = registered.callbacks.size();
        connect();
        Host.idle(200);
        assertEquals(heard, registered.callbacks.size());
    }

    @Test
    public void feiYanPublishOnASubscribedTopicComesBackAsOnCommand() throws Exception {
        connect();
        // The "+" wildcard matches one topic level.
        Host.Call subscribe = Host.call("FeiYan", "subscrbie", "{\"topic\":\"/app/down/+/status\"}");
        assertEquals("/app/down/+/status", event(subscribe, "onSuccess").getString("topic"));
        Host.Call downstream = Host.call("FeiYan", "registerDownstreamListener", "{}");
        // This topic has two levels where "+" stands, so its publish succeeds but brings no
        // command; the count check below proves it.
        Host.Call other = Host.call("FeiYan", "ayncSendPublishRequest", "{\"topic\":\"/app/down/a/b/status\",\"params\":{\"x\":1}}");
        assertNotNull(event(other, "onSuccess"));
        Host.Call publish = Host.call("FeiYan", "ayncSendPublishRequest", "{\"topic\":\"/app/down/lamp01/status\",\"params\":{\"on\":1}}");
        assertNotNull(event(publish, "onSuccess"));
        JSONObject command = event(downstream, "onCommand");
        assertEquals("/app/down/lamp01/status", command.getString("method"));
        // The command's data is the published params as JSON text.
        assertEquals(1, new JSONObject(command.getString("data")).getInt("on"));
        Host.idle(200);
        assertEquals(1, downstream.callbacks.size());
        assertNull(Host.call("FeiYan", "unRegisterDownstreamListener", "{}").error);
        // unregistered: a later publish no longer reaches it
        assertNotNull(event(Host.call("FeiYan", "ayncSendPublishRequest", "{\"topic\":\"/app/down/lamp01/status\",\"params\":{\"on\":0}}"), "onSuccess"));
        Host.idle(200);
        assertEquals(1, downstream.callbacks.size());
        assertNotNull(event(Host.call("FeiYan", "unSubscrbie", "{\"topic\":\"/app/down/+/status\"}"), "onSuccess"));
        // Unsubscribing a topic no longer subscribed answers onFailed.
        assertNotNull(event(Host.call("FeiYan", "unSubscrbie", "{\"topic\":\"/app/down/+/status\"}"), "onFailed"));
    }

    @Test
    public void feiYanRequestGetsTheCloudReplyAndAccountBindsOnce() throws Exception {
        connect();
        Host.Call request = Host.call("FeiYan", "asyncSendRequest", "{\"topic\":\"/demo/echo\",\"params\":{\"level\":3}}");
        // jsonData is the cloud reply as text; the echo topic returns code 200 with the params
        // under data.
        JSONObject reply = new JSONObject(event(request, "onSuccess").getString("jsonData"));
        assertEquals(200, reply.getInt("code"));
        assertEquals(3, reply.getJSONObject("data").getInt("level"));
        assertNotNull(event(Host.call("FeiYan", "bindAccount", "{\"account\":\"user-1\"}"), "onSuccess"));
        assertNotNull(event(Host.call("FeiYan", "unBindAccount", "{}"), "onSuccess"));
        // A second unbind fails with an error that mentions 404.
        assertTrue(event(Host.call("FeiYan", "unBindAccount", "{}"), "onFailure").getString("error").contains("404"));
    }

    @Test
    public void initSyncAndStartConnectUseTheGatewayAppKey() {
        // The gateway's init_sync sets the KEY_APPKEY that the channel then uses; the client id
        // starts with that key and "&".
        Host.call("FYApiGatewayModule", "init_sync", "{}");
        Host.Call init = Host.call(MC, "init_sync", "{}");
        assertEquals(0, init.result);
        // The module's callbacks give states as numbers, and 1 is the state getMobileConnectState
        // then calls CONNECTED.
        assertNotNull(init.await(json -> json.optInt("mobileConnectState") == 1, T));
        assertEquals("CONNECTED", Host.call(MC, "getMobileConnectState", "{}").result);
        String clientId = (String) Host.call(MC, "getClientId", "{}").result;
        assertTrue(clientId, clientId.startsWith(EnvConfigure.envArgs.get("KEY_APPKEY") + "&"));
        Host.Call start = Host.call(MC, "startConnect", "{}");
        assertNotNull(start.result);
        assertNotNull(start.await(json -> json.optInt("mobileConnectState") == 1, T));
        // Only the first two states are checked, 0 and then 1; later callbacks do not matter.
        assertEquals(List.of("0", "1"), states(start).subList(0, 2));
    }

    @Test
    public void moduleChannelCallsAnswerAndUnCallsSayOneForAKnownIdOnly() throws Exception {
        connect();
        Host.Call connectListener = Host.call(MC, "registerConnectListener", "{}");
        Host.Call subscribe = Host.call(MC, "subscrbie", "{\"topic\":\"/app/things/#\"}");
        // subscrbie returns its topic at once and echoes it as data in onSuccess.
        assertEquals("/app/things/#", subscribe.result);
        assertEquals("/app/things/#", event(subscribe, "onSuccess").getString("data"));
        Host.Call downstream = Host.call(MC, "registerDownstreamListener", "{}");
        Host.Call publish = Host.call(MC, "ayncSendPublishRequest", "{\"topic\":\"/app/things/plug01/power\",\"params\":{\"p\":0}}");
        // The publish returns its topic; "#" matches the deeper topic, so the downstream listener
        // gets it as a command.
        assertEquals("/app/things/plug01/power", publish.result);
        assertEquals("/app/things/plug01/power", event(downstream, "onCommand").getString("method"));
        Host.Call request = Host.call(MC, "asyncSendRequest", "{\"topic\":\"/demo/echo\",\"params\":{\"a\":\"b\"}}");
        assertEquals("b", new JSONObject(event(request, "onSuccess").getString("data")).getJSONObject("data").getString("a"));
        Host.Call bind = Host.call(MC, "bindAccount", "{\"account\":\"user-1\"}");
        assertNotNull(event(bind, "onSuccess"));

        // Each row gives the method, the argument key and its value: a listenerId returned by an
        // earlier call, or the topic.
        String[][] unCalls = {
                {"unRegisterConnectListener", "listenerId", (String) connectListener.result},
                {"unRegisterDownstreamListener", "listenerId", (String) downstream.result},
                {"unBindAccount", "listenerId", (String) bind.result},
                {"unSubscrbie", "topic", "/app/things/#"},
        };
        for (String[] c : unCalls) {
            String args = new JSONObject().put(c[1], c[2]).toString();
            // The first call with a known id returns 1, and repeating it with the same id returns
            // 0.
            assertEquals(c[0], 1, Host.call(MC, c[0], args).result);
            assertEquals(c[0], 0, Host.call(MC, c[0], args).result);
        }
        // unBindAccount answers through the bind call's callbacks, so the wait is for its second
        // one.
        assertNotNull(bind.await(json -> bind.callbacks.size() == 2, T));
        Host.call(MC, "ayncSendPublishRequest", "{\"topic\":\"/app/things/plug01/power\",\"params\":{}}");
        Host.idle(300);
        // With the downstream listener gone, the publish above adds no command.
        assertEquals(1, downstream.callbacks.size());
    }

    @Test
    public void callsFailWithACodeWhileNotConnected() throws Exception {
        // An empty appkey makes the connection fail, leaving the state CONNECTFAIL.
        Host.Call config = Host.call("FeiYan", "mobileChannelConfig", "{\"appkey\":\"\"}");
        assertNotNull(config.await(json -> "CONNECTFAIL".equals(json.optString("mobileConnectState")), T));
        assertEquals("CONNECTFAIL", Host.call(MC, "getMobileConnectState", "{}").result);
        JSONObject failure = event(Host.call(MC, "asyncSendRequest", "{\"topic\":\"/demo/echo\",\"params\":{}}"), "onFailure");
        // A failed request carries the code under "erroCode" and a failed subscribe under
        // "errorCode"; both are 4101, and the subscribe also echoes its topic as data.
        assertEquals(4101, failure.getInt("erroCode"));
        JSONObject failed = event(Host.call(MC, "subscrbie", "{\"topic\":\"/a\"}"), "onFailed");
        assertEquals(4101, failed.getInt("errorCode"));
        assertEquals("/a", failed.getString("data"));
    }

    @Test
    public void realTimeUploadPostsTheLogOnAnOpenConnectionOnly() throws Exception {
        LogUpload upload = new LogUpload();
        // The log sent under this first connection never reaches ChannelWorld; only the two sent
        // after lamp01 is registered do.
        openDeviceConnection("a1LampPk", "nobody");
        upload.realTimeUpload(2, "awss", "dropped");
        openDeviceConnection("a1LampPk", "lamp01");
        upload.realTimeUpload(4, "awss", "cipher failed");
        upload.realTimeUpload(2, "awss", "second");
        // Polls as waitFor does elsewhere, until two logs arrive or T passes.
        long end = System.currentTimeMillis() + T;
        while (ChannelWorld.deviceLogs().size() < 2 && System.currentTimeMillis() < end) {
            Host.idle(20);
        }
        List<JSONObject> logs = ChannelWorld.deviceLogs();
        assertEquals(2, logs.size());
        // The topic is built from the product key and device name, and level 4 is posted as
        // "ERROR".
        assertEquals("/sys/a1LampPk/lamp01/thing/log/post", logs.get(0).getString("topic"));
        assertEquals("ERROR", logs.get(0).getString("logLevel"));
        assertEquals("awss", logs.get(0).getString("module"));
        assertEquals("cipher failed", logs.get(0).getString("logContent"));
        assertEquals("second", logs.get(1).getString("logContent"));
    }

    @Test
    public void fileUploadChecksTheConnectionInfoOnly() {
        // With an empty device name, fileUpload logs that pk or dn is empty; with both set, it
        // logs "fileUpload unsupport.". Only these log lines are checked.
        openDeviceConnection("a1LampPk", "");
        new LogUpload().fileUpload("/sdcard/a.log", "here");
        openDeviceConnection("a1LampPk", "lamp01");
        new LogUpload().fileUpload("/sdcard/a.log", "here");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AWSS-LogUpload")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("fileUpload connectionInfo pk or dn empty.", "fileUpload unsupport."), messages);
    }
}
