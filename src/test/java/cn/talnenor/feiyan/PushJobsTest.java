/*
 * Checks the push-message jobs end to end: registering for push, binding the device to the
 * signed-in account, and PushWorld sends reaching the script as onNotification and onMessage
 * events on the register call. Each test starts from a logged-out host with the API gateway, the
 * iotAuth provider and the push module initialised, and cleanUp removes the provider again. Events
 * arrive asynchronously. event waits up to T ms for a named listener, and waitFor idles the host
 * in 20 ms steps until a condition holds. Tests expect the push device id to be empty before any
 * registration in them.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.uzmap.pkg.uzcore.UZWebView;

import cn.talnenor.example.AccountActions;
import cn.talnenor.example.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.PushWorld;

/** Push jobs: register, bind, and notifications and messages reaching the script. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Wait limit in milliseconds, shared by event and waitFor.
     */
    private static final long T = 5000;
    private static final String PM = "FYPushMessageModule";
    private static final String UA = "FYUserAccountModule";

    /**
     * The logout is awaited to onLogoutSuccess so every test starts signed out. The iotAuth
     * provider is registered before the push module's init_sync, which must answer 0.
     */
    @Before
    public void start() throws Exception {
        Host.start();
        AccountActions.registerManifestReceivers();
        Host.call(UA, "init_sync", "{}");
        assertNotNull(event(Host.call(UA, "logout_sync", "{}"), "onLogoutSuccess"));
        Host.call("FYApiGatewayModule", "init_sync", "{\"env\":\"RELEASE\"}");
        Host.call("FYCredentialModule", "init_sync", "{}");
        Host.call("FYCredentialModule", "registerIoTAuthProvider_sync", "{\"authType\":\"iotAuth\"}");
        assertEquals(0, Host.call(PM, "init_sync", "{}").result);
    }

    @After
    public void cleanUp() {
        // Undoes the provider registration made in start, so the next test registers it afresh.
        IoTAPIClientImpl.getInstance().unregisterIoTAuthProvider("iotAuth");
    }

    private static JSONObject event(Host.Call call, String name) {
        // Returns null when no event with that listener name arrives within T. Most callers turn
        // that into a failure with assertNotNull.
        return call.await(json -> name.equals(json.optString("listener")), T);
    }

    private static String deviceId() {
        return PushServiceFactory.getCloudPushService().getDeviceId();
    }

    /** Registers push and signs in; returns the register call, which hears every push. */
    private static Host.Call registerAndLogin() {
        // The register call is kept and returned because later pushes are delivered as events on
        // it, not on the bind call.
        Host.Call register = Host.call(PM, "register_sync", "{}");
        assertNotNull(event(register, "onSuccess"));
        assertNotNull(event(Host.call(UA, "login_sync", "{\"authCode\":\"pat\"}"), "onLoginSuccess"));
        return register;
    }

    @Test
    public void feiYanPushServiceInitNeedsAnAuthCode() {
        // Without authCode the init fails with errorCode 10001 and leaves the device id empty.
        // With one it succeeds, and its response is the new device id.
        JSONObject failed = event(Host.call("FeiYan", "pushServiceInit", "{}"), "onFailed");
        assertEquals("10001", failed.optString("errorCode"));
        assertEquals("", deviceId());
        JSONObject ok = event(Host.call("FeiYan", "pushServiceInit", "{\"authCode\":\"114d\"}"), "onSuccess");
        assertFalse(deviceId().isEmpty());
        assertEquals(deviceId(), ok.optString("response"));
    }

    @Test
    public void registerGivesTheDeviceIdAndUnRegisterDropsTheListenerOnce() {
        Host.Call register = Host.call(PM, "register_sync", "{}");
        // register_sync's result is the listener id, which unRegister_sync takes back as
        // listenerId.
        String id = "{\"listenerId\":\"" + register.result + "\"}";
        String data = event(register, "onSuccess").optString("data");
        assertEquals(deviceId(), data);
        // another page's module instance keeps the ids handed out before
        new FYPushMessageModule(new UZWebView(Host.page()));
        // The first unRegister finds the listener and answers 1. The second finds none and answers
        // 0, so a listener is removed only once.
        assertEquals(1, Host.call(PM, "unRegister_sync", id).result);
        assertEquals(0, Host.call(PM, "unRegister_sync", id).result);
    }

    @Test
    public void bindRefusedWithoutDeviceId() {
        // No register_sync ran in this test, so there is no device id and both bind and unbind
        // answer 0.
        assertEquals("", deviceId());
        assertEquals(0, Host.call(PM, "bindUser_sync", "{}").result);
        assertEquals(0, Host.call(PM, "unBindUser_sync", "{}").result);
    }

    @Test
    public void boundDeviceGetsNotificationsAndMessagesUntilUnbound() throws Exception {
        Host.Call register = registerAndLogin();
        Host.Call bind = Host.call(PM, "bindUser_sync", "{}");
        JSONObject bound = event(bind, "onResponse");
        assertEquals(200, bound.getInt("dataCode"));
        assertEquals(deviceId(), bound.getJSONObject("data").getString("deviceId"));
        // The notification's summary and extra map, sent after binding, reach the script through
        // the register call rather than the bind call.
        assertTrue(PushWorld.send(deviceId(), "notification", "Door", "opened", new JSONObject("{\"iotId\":\"d1\"}")));
        JSONObject note = event(register, "onNotification");
        assertEquals("opened", note.getString("summary"));
        assertEquals("d1", note.getJSONObject("extraMap").getString("iotId"));
        assertTrue(PushWorld.send(deviceId(), "message", "Fw", "v2", null));
        assertEquals("v2", event(register, "onMessage").getString("content"));
        assertEquals(200, event(Host.call(PM, "unBindUser_sync", "{}"), "onResponse").getInt("dataCode"));
        // After unbinding, PushWorld no longer reports an account bound to the device.
        assertNull(PushWorld.boundTo(deviceId()));
    }

    @Test
    public void boneThingInitRegistersPushAndBindsOnTheNextLogin() {
        // Removing KEY_DEVICE_ID first means the wait below passes only once the thing module has
        // stored the current push device id itself.
        EnvConfigure.envArgs.remove("KEY_DEVICE_ID");
        assertEquals(0, Host.call("FYBoneThingModule", "init_sync", "{}").result);
        // Registration runs in the background, so the test polls instead of asserting right after
        // init_sync.
        waitFor(() -> !deviceId().isEmpty() && deviceId().equals(EnvConfigure.envArgs.get("KEY_DEVICE_ID")));
        assertFalse(deviceId().isEmpty());
        assertEquals(deviceId(), EnvConfigure.envArgs.get("KEY_DEVICE_ID"));
        assertNull(PushWorld.boundTo(deviceId()));
        // init alone leaves the device unbound, as asserted above. The binding happens after this
        // login, which the second wait observes.
        assertNotNull(event(Host.call(UA, "login_sync", "{\"authCode\":\"quinn\"}"), "onLoginSuccess"));
        waitFor(() -> PushWorld.boundTo(deviceId()) != null);
        assertNotNull(PushWorld.boundTo(deviceId()));
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + T;
        // Loops until the condition holds or T ms pass. It returns silently at the timeout, so the
        // assertions after each waitFor report the failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.idle(20);
        }
    }
}
