/*
 * Provisions devices through FYDeviceCenterModule and FeiYan, checking the listener events, the
 * procedure state and the network each device ends up on in Devices. Each test resets the devices,
 * puts the phone on HomeNet and signs in first, and tearDown stops any add still running. A module
 * add goes setDevice_sync, startAddDevice_sync, toggleProvision_sync in that order. The
 * startAddDevice call then receives onPreCheck, onProvisionPrepare, onProvisioning and
 * onProvisionedResult. Other tests use RouterApStrategy, RouterInfoChecker, DeviceConfigParams and
 * ConfigStrategyFactory from this package without imports.
 */
package com.aliyun.alink.business.devicecenter;

import static cn.talnenor.feiyan.JobSteps.call;
import static cn.talnenor.feiyan.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.talnenor.example.Host;
import cn.talnenor.example.WifiActions;

import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.business.devicecenter.config.model.DCType;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTMockProvider;
import com.aliyun.iot.aep.sdk.apiclient.hook.IoTRequestPayloadCallback;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.Devices;

/** Adding a device: router-AP and broadcast provisioning through FYDeviceCenterModule and FeiYan. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {

    private static final String FY = "FYDeviceCenterModule";
    /**
     * The toggleProvision arguments without the timeout and closing brace. Callers append both,
     * e.g. HOME + 20000 + "}".
     */
    private static final String HOME = "{\"ssid\":\"HomeNet\",\"password\":\"home-pass\",\"timeout\":";

    @Before
    public void setUp() {
        Host.start();
        Devices.reset();
        // Joining HomeNet gives the pre-check a Wi-Fi network and the Wi-Fi getters their values.
        // preCheckNeedsADeviceAndWifi leaves it again to make the pre-check fail.
        WifiActions.join("HomeNet");
        signIn("alice-code");
    }

    @After
    public void tearDown() {
        // Stops whatever add a test left running, so the next test starts with an idle procedure.
        call(FY, "stopAddDevice_sync", "{}");
    }

    /** setDevice, startAddDevice, toggleProvision through FYDeviceCenterModule; returns the listener's call. */
    private static Host.Call provision(String pk, String dn, String linkType, int timeout) {
        // productId is sent empty. An empty linkType leaves the mode set by
        // setAliProvisionMode_sync in force, as broadcastModeProvisionsThroughBroadcastStrategy
        // relies on.
        call(FY, "setDevice_sync", "{\"productKey\":\"" + pk + "\",\"deviceName\":\"" + dn + "\",\"productId\":\"\",\"linkType\":\"" + linkType + "\"}");
        // The add call is returned because every later listener event of this add arrives on it.
        Host.Call add = call(FY, "startAddDevice_sync", "{}");
        call(FY, "toggleProvision_sync", HOME + timeout + "}");
        return add;
    }

    private static JSONObject event(Host.Call call, String listener, long ms) {
        return call.await(json -> listener.equals(json.optString("listener")), ms);
    }

    private static String state() {
        // Procedure state as text: PROVISIONING while running, FINISHED after a result, and IDLE
        // after stop or a failed pre-check, as the tests expect.
        return (String) call(FY, "getProcedureState_sync", "{}").result;
    }

    @Test
    public void routerApProvisionsTheDeviceThatJoinsTheRouter() {
        Host.Call add = provision("a1BulbPk", "bulb01", "routerAp", 20000);
        JSONObject preCheck = event(add, "onPreCheck", 5000);
        assertTrue(preCheck.optBoolean("flag"));
        assertEquals("0", preCheck.optString("errorCode"));
        // For routerAp the prepare event carries prepareType 1. onProvisioning follows while the
        // state reads PROVISIONING.
        assertEquals(1, event(add, "onProvisionPrepare", 5000).optInt("prepareType"));
        assertNotNull(event(add, "onProvisioning", 5000));
        assertEquals("PROVISIONING", state());

        // The result comes after the device has joined, so this wait is longer than the others.
        JSONObject result = event(add, "onProvisionedResult", 8000);
        assertTrue(result.toString(), result.optBoolean("flag"));
        assertEquals("bulb01", result.optJSONObject("deviceInfo").optString("deviceName"));
        assertEquals("a1BulbPk", result.optJSONObject("deviceInfo").optString("productKey"));
        assertEquals("FINISHED", state());
        // the device is on the router's network now
        assertEquals("HomeNet", Devices.byKey("a1BulbPk", "bulb01").optString("network"));
    }

    @Test
    public void routerCheckFromABackgroundThreadRightAfterTheCheckerIsBuilt() throws Exception {
        ContextHolder.getInstance().setContext(Host.page());
        // RouterInfoChecker is built through its private no-argument constructor and used on a
        // fresh thread rather than the test thread.
        Constructor<RouterInfoChecker> make = RouterInfoChecker.class.getDeclaredConstructor();
        make.setAccessible(true);
        AtomicReference<Object> answer = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                make.newInstance().getRouterInfo((success, info) -> answer.set(info));
            } catch (Exception e) {
                answer.set(e);
            }
        });
        worker.start();
        // join waits only for getRouterInfo to be called. The answer may come later, so the test
        // still polls. An exception from building or calling is kept as the answer so the
        // assertion prints it.
        worker.join();
        PhoneApJobsTest.waitFor(() -> answer.get() != null);
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof DeviceInfo);
        assertEquals("a1RouterPk", ((DeviceInfo) answer.get()).productKey);
    }

    @Test
    public void anEarlierRouterRunsLateEnrolleeAnswerLeavesTheNewRunAlone() throws Exception {
        // the cloud holds each /awss/enrollee/connect until the test lets it fail
        List<IoTRequestPayloadCallback> held = new CopyOnWriteArrayList<>();
        // Every other request goes through at once. Only enrollee-connect callbacks are kept in
        // held, in the order the runs make them.
        IoTAPIClientImpl.getInstance().registerMockProvider("hold", new IoTMockProvider() {
            @Override
            public void onInterceptSend(IoTRequest request, IoTRequestPayload payload, IoTRequestPayloadCallback go) {
                if ("/awss/enrollee/connect".equals(request.getPath())) {
                    held.add(go);
                } else {
                    go.onIoTRequestPayloadReady();
                }
            }
        });
        RouterApStrategy strategy = RouterApStrategy.getInstance();
        try {
            DeviceConfigParams params = new DeviceConfigParams();
            params.productKey = "a1BulbPk";
            params.deviceName = "bulb01";
            List<ProvisionResult> first = new CopyOnWriteArrayList<>();
            // The first run's results go to first. The second startConfig, with the same params,
            // starts a new run whose request becomes the second held entry.
            strategy.startConfig(first::add, params);
            PhoneApJobsTest.waitFor(() -> held.size() == 1);
            strategy.startConfig(result -> { }, params);
            PhoneApJobsTest.waitFor(() -> held.size() == 2);
            // Failing the first run's request after the second run started must reach no listener.
            // After 300 ms of idling, first is still empty and the strategy still reads PREPARED.
            held.get(0).onIoTRequestPayloadFailed(new Exception("late"));
            Host.idle(300);
            assertEquals(List.of(), first);
            assertEquals(ProvisionState.PREPARED, strategy.getProvisionState());
        } finally {
            // Runs even when an assertion fails, so later tests get unheld requests and a stopped
            // strategy.
            IoTAPIClientImpl.getInstance().unregisterIoTMockProvider("hold");
            strategy.stopConfig();
        }
    }

    @Test
    public void feiYanProvisionsThroughTheRouterWithTheModeSet() {
        // setDevice says broadcast, but setAliProvisionMode then sets routerAp. FeiYan reports
        // success as b, not flag.
        Host.call("FeiYan", "setDevice", "{\"productKey\":\"a1SocketPk\",\"deviceName\":\"socket01\",\"linkType\":\"broadcast\"}");
        Host.call("FeiYan", "setAliProvisionMode", "{\"linkType\":\"routerAp\"}");
        Host.Call add = Host.call("FeiYan", "startAddDevice", "{}");
        Host.call("FeiYan", "toggleProvision", HOME + "20000}");
        assertTrue(event(add, "onPreCheck", 5000).optBoolean("b"));
        assertNotNull(event(add, "onProvisioning", 5000));
        // Picks the provisionStatus event that carries b and skips those without it. deviceInfo
        // here is text containing the device name.
        JSONObject result = add.await(json -> json.has("b") && "provisionStatus".equals(json.optString("listener")), 8000);
        assertTrue(result.toString(), result.optBoolean("b"));
        assertTrue(result.optString("deviceInfo").contains("socket01"));
        assertTrue(Devices.byKey("a1SocketPk", "socket01").optBoolean("provisioned"));
        Host.call("FeiYan", "stopAddDevice", "{}");
        // FeiYan's stopAddDevice returns the procedure to IDLE.
        assertEquals("IDLE", state());
    }

    @Test
    public void broadcastModeProvisionsThroughBroadcastStrategy() {
        // The mode set here applies because provision passes an empty linkType.
        call(FY, "setAliProvisionMode_sync", "{\"linkType\":\"broadcast\"}");
        Host.Call add = provision("a1FanPk", "fan01", "", 20000);
        JSONObject result = event(add, "onProvisionedResult", 8000);
        assertTrue(result.toString(), result.optBoolean("flag"));
        assertEquals("fan01", result.optJSONObject("deviceInfo").optString("deviceName"));
        // the router's network was handed over on the air, not through the cloud
        assertEquals("HomeNet", Devices.byKey("a1FanPk", "fan01").optString("network"));
    }

    @Test
    public void wifiGettersReadThePhonesWifi() {
        // Values come from the Wi-Fi set up by WifiActions.join: SSID HomeNet, band 2.4G, signal
        // -45.
        assertEquals("HomeNet", call(FY, "getCurrentSsid_sync", "{}").result);
        assertEquals("2.4G", call(FY, "getWifiType_sync", "{}").result);
        assertEquals(-45, call(FY, "getWifiRssid_sync", "{}").result);
    }

    @Test
    public void preCheckNeedsADeviceAndWifi() {
        // With the device cleared, the pre-check fails with flag false and code 101. With a device
        // but no Wi-Fi, the code is 102.
        AddDeviceBiz.getInstance().setDevice(null);
        JSONObject noDevice = event(call(FY, "startAddDevice_sync", "{}"), "onPreCheck", 5000);
        assertFalse(noDevice.optBoolean("flag"));
        assertEquals("101", noDevice.optString("errorCode"));

        call(FY, "setDevice_sync", "{\"productKey\":\"a1BulbPk\",\"deviceName\":\"bulb01\",\"linkType\":\"routerAp\"}");
        WifiActions.leave();
        Host.Call add = call(FY, "startAddDevice_sync", "{}");
        JSONObject noWifi = event(add, "onPreCheck", 5000);
        assertFalse(noWifi.optBoolean("flag"));
        assertEquals("102", noWifi.optString("errorCode"));
        // no provisioning after a failed pre-check
        call(FY, "toggleProvision_sync", HOME + "1000}");
        assertNull(event(add, "onProvisioning", 300));
        assertEquals("IDLE", state());
    }

    @Test
    public void eachDcTypeHasItsStrategy() {
        // Each DCType with a strategy maps to that strategy's shared instance, checked with
        // assertSame.
        ConfigStrategyFactory factory = new ConfigStrategyFactory();
        assertSame(BroadcastStrategy.getInstance(), factory.getStrategy(DCType.AlibabaBroadcast));
        assertSame(P2pStrategy.getInstance(), factory.getStrategy(DCType.AlibabaP2P));
        assertSame(RouterApStrategy.getInstance(), factory.getStrategy(DCType.AlibabaRouterAp));
        assertSame(ZeroStrategy.getInstance(), factory.getStrategy(DCType.AlibabaZero));
        assertSame(PhoneApConfig.getInstance(), factory.getStrategy(DCType.AlibabaPhoneAp));
        // no plugin registered; the others have no strategy
        assertNull(factory.getStrategy(DCType.AlibabaPlugin));
        assertNull(factory.getStrategy(DCType.AlibabaSoftAp));
        assertNull(factory.getStrategy(DCType.MXChip));
    }

    @Test
    public void unknownLinkTypeFailsWithoutAStrategy() {
        // A linkType the module does not know gives a failed result with code 101 and never
        // reaches onProvisioning.
        Host.Call add = provision("a1BulbPk", "bulb01", "smoke", 20000);
        JSONObject result = event(add, "onProvisionedResult", 5000);
        assertFalse(result.optBoolean("flag"));
        assertEquals("101", result.optString("errorCode"));
        assertNull(event(add, "onProvisioning", 100));
    }

    @Test
    public void emptyProductKeyFailsAtOnce() {
        // An empty productKey fails with code 101 and errorMsg productKey=empty, without waiting
        // for the device.
        Host.Call add = provision("", "bulb01", "routerAp", 20000);
        JSONObject result = event(add, "onProvisionedResult", 5000);
        assertFalse(result.optBoolean("flag"));
        assertEquals("101", result.optString("errorCode"));
        assertEquals("productKey=empty", result.optString("errorMsg"));
    }

    @Test
    public void deviceThatNeverJoinsFailsAfterTheTimeout() {
        // The device never joins, so nothing comes within the first 1000 ms. After the 1500 ms
        // timeout the result fails with 105, still names the device, and the state is FINISHED.
        Host.Call add = provision("a1GhostPk", "ghost01", "routerAp", 1500);
        assertNull(event(add, "onProvisionedResult", 1000));
        JSONObject result = event(add, "onProvisionedResult", 3000);
        assertFalse(result.optBoolean("flag"));
        assertEquals("105", result.optString("errorCode"));
        assertEquals("ghost01", result.optJSONObject("deviceInfo").optString("deviceName"));
        assertEquals("FINISHED", state());
    }

    @Test
    public void stopAddDeviceEndsWithoutAResult() {
        Host.Call add = provision("a1FanPk", "fan01", "broadcast", 1500);
        assertNotNull(event(add, "onProvisioning", 5000));
        // Stopping after onProvisioning returns the state to IDLE at once.
        call(FY, "stopAddDevice_sync", "{}");
        assertEquals("IDLE", state());
        // fan01 heard the first frame and joins, but nobody listens any more
        assertNull(event(add, "onProvisionedResult", 3000));
    }
}
