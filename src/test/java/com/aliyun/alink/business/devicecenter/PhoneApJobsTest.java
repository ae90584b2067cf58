/*
 * Drives phone-AP provisioning: the phone runs a hotspot, the device joins it, and the phone sends
 * the home SSID and password so the device switches to the router. startFy makes the FY calls in
 * the order setDevice, startAddDevice, hotspot on, toggleProvision. Tests then wait for the device
 * table's provisioned flag, recover the phone's Wi-Fi, turn the hotspot off and read the final
 * callback. PhoneApConfig is a singleton shared by all tests, so setUp clears its Wi-Fi helper and
 * tearDown resets its old-flow flag by reflection, besides stopping the add flow and restoring
 * routes. Other tests call SwitchApTask or switchAp directly to check the switch timeout, the old
 * flow and the cipherType encodings.
 */
package com.aliyun.alink.business.devicecenter;

import static cn.talnenor.feiyan.JobSteps.call;
import static cn.talnenor.feiyan.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.talnenor.example.Host;
import cn.talnenor.example.PhoneApActions;
import cn.talnenor.example.WifiActions;

import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Cloud;
import standin.Devices;
import standin.PhoneApWorld;

/** Phone-AP provisioning jobs through FYDeviceCenterModule, FeiYan and HotspotHelper. */
@RunWith(RobolectricTestRunner.class)
public class PhoneApJobsTest {

    private static final String FY = "FYDeviceCenterModule";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Devices.reset();
        WifiActions.join("HomeNet");
        // the singleton outlives a test's application: its Wi-Fi helper must be the new one's
        PhoneApConfig.getInstance().wifiManagerUtil = null;
    }

    @After
    public void tearDown() throws Exception {
        Host.call(FY, "stopAddDevice_sync", "{}");
        // Switching the hotspot off here means the next test starts without one, whatever point
        // this test reached.
        PhoneApActions.hotspot(false);
        PhoneApWorld.installRoutes();
        // Nothing in PhoneApConfig clears the old-flow flag; the singleton outlives a test.
        Field old = PhoneApConfig.class.getDeclaredField("fromOldHotspotFlow");
        old.setAccessible(true);
        // oldFlowSwitchesWithConfigTypeZeroThenConfirms leaves isFromOldHotspotFlow true; without
        // this the next test would run as the old flow.
        old.set(PhoneApConfig.getInstance(), false);
    }

    /**
     * The hotspot comes up after startAddDevice and before toggleProvision; the timeout (ms) goes
     * into the toggleProvision JSON. The returned add call collects the flow's listener events.
     */
    private static Host.Call startFy(String deviceName, int timeout) {
        call(FY, "setDevice_sync", "{\"productKey\":\"a1HotPk\",\"deviceName\":\"" + deviceName + "\",\"linkType\":\"phoneAp\"}");
        Host.Call add = call(FY, "startAddDevice_sync", "{}");
        PhoneApActions.hotspot(true);
        call(FY, "toggleProvision_sync", "{\"ssid\":\"HomeNet\",\"password\":\"home-pass\",\"timeout\":" + timeout + "}");
        return add;
    }

    private static JSONObject result(Host.Call call, String listener) {
        // Only callbacks that carry deviceInfo match, so an event with the same listener name but
        // no deviceInfo is passed over; the assert message lists all callbacks when nothing
        // matches within 8 s.
        JSONObject json = call.await(j -> listener.equals(j.optString("listener")) && j.has("deviceInfo"), 8000);
        assertNotNull(listener + " in " + call.callbacks, json);
        return json;
    }

    /**
     * Every listener name in arrival order, repeats included, so an exact-list check catches an
     * event sent twice.
     */
    private static List<String> listeners(Host.Call call) {
        List<String> names = new ArrayList<>();
        for (JSONObject json : call.callbacks) {
            names.add(json.optString("listener"));
        }
        return names;
    }

    /**
     * Polls in 20 ms idle steps for up to 8 s and returns quietly on timeout, so callers assert
     * the condition again afterwards.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.idle(20);
        }
    }

    private static boolean provisioned(String deviceName) {
        // The flag is set in the device table once the device has switched to the router; a device
        // without an entry or flag reads false.
        return Devices.byKey("a1HotPk", deviceName).optBoolean("provisioned");
    }

    /** The device as the phone saw it on the hotspot. */
    private static LocalDevice onHotspot(String deviceName) {
        // Copies the address, cipherType and random the table holds for the device; any missing
        // key becomes an empty string through optString.
        JSONObject node = Devices.byKey("a1HotPk", deviceName);
        LocalDevice device = new LocalDevice();
        device.productKey = "a1HotPk";
        device.deviceName = deviceName;
        device.ip = node.optString("address");
        device.cipherType = node.optString("cipherType");
        device.random = node.optString("random");
        return device;
    }

    @Test
    public void fyProvisionsThroughTheHotspotAndRecoversWifi() throws Exception {
        Host.Call add = startFy("hot01", 30000);
        waitFor(() -> provisioned("hot01"));
        assertTrue("device switched to the router", provisioned("hot01"));
        // The result is read only after Wi-Fi recovery and the hotspot going off.
        call(FY, "recoverWiFiConnect_sync", "{}");
        PhoneApActions.hotspot(false);
        JSONObject done = result(add, "onProvisionedResult");
        assertTrue(done.toString(), done.getBoolean("flag"));
        assertEquals("hot01", done.getJSONObject("deviceInfo").getString("deviceName"));
        // The four events in exactly this order, each once.
        assertEquals(List.of("onPreCheck", "onProvisionPrepare", "onProvisioning", "onProvisionedResult"), listeners(add));
        // After recovery the phone is back on HomeNet.
        assertEquals("HomeNet", call(FY, "getCurrentSsid_sync", "{}").result);
    }

    @Test
    public void feiYanProvisionsOnlyItsDeviceAndHotspotHelperRecoversWifi() throws Exception {
        // Same step order as startFy, through the FeiYan method names and for hot02.
        call("FeiYan", "setDevice", "{\"productKey\":\"a1HotPk\",\"deviceName\":\"hot02\",\"linkType\":\"phoneAp\"}");
        Host.Call add = call("FeiYan", "startAddDevice", "{}");
        PhoneApActions.hotspot(true);
        call("FeiYan", "toggleProvision", "{\"ssid\":\"HomeNet\",\"password\":\"home-pass\",\"timeout\":30000}");
        waitFor(() -> provisioned("hot02"));
        // FeiYan's recoverWiFiConnect is HotspotHelper.getInstance().recoverWiFiConnect(page)
        call("FeiYan", "recoverWiFiConnect", "{}");
        PhoneApActions.hotspot(false);
        // FeiYan reports provisionStatus with a boolean "b" and deviceInfo as a string, where FY
        // uses "flag" and a JSON object.
        JSONObject done = result(add, "provisionStatus");
        assertTrue(done.toString(), done.getBoolean("b"));
        // deviceInfo is a string here, so the name is checked by contains.
        assertTrue(done.getString("deviceInfo").contains("hot02"));
        // the other devices on the hotspot were left alone
        assertTrue(provisioned("hot02"));
        assertFalse(provisioned("hot01"));
        assertFalse(provisioned("hot03"));
    }

    @Test
    public void refusedSwitchFailsAtTheSwitchTimeout() throws Exception {
        // A 120000 ms overall timeout is longer than the 60 s switch timeout, so only the switch
        // timeout can end this flow.
        Host.Call add = startFy("hot04", 120000);
        // the switch (refused) is sent with its 60 s timeout posted
        waitFor(() -> PhoneApConfig.getInstance().messageHandler.hasMessages(PhoneApConfig.MSG_SWITCHAPFail));
        // 300 ms later still no result: a refused switch alone does not end the flow.
        Host.idle(300);
        assertFalse(listeners(add).contains("onProvisionedResult"));
        // Moves the main looper clock 61 s, past the 60 s switch timeout, so MSG_SWITCHAPFail is
        // handled without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        JSONObject done = result(add, "onProvisionedResult");
        assertFalse(done.getBoolean("flag"));
        assertEquals("TIMEOUT", done.getString("errorLocalizedMsg"));
    }

    @Test
    public void oldFlowSwitchesWithConfigTypeZeroThenConfirms() throws Exception {
        // The old flow runs the switch before any toggleProvision: only setDevice, startAddDevice
        // and the hotspot come first.
        call(FY, "setDevice_sync", "{\"productKey\":\"a1HotPk\",\"deviceName\":\"hot01\",\"linkType\":\"phoneAp\"}");
        Host.Call add = call(FY, "startAddDevice_sync", "{}");
        PhoneApActions.hotspot(true);
        // Gives the hotspot 200 ms to come up before the switch is sent.
        Host.idle(200);
        DeviceConfigParams params = new DeviceConfigParams();
        params.productKey = "a1HotPk";
        params.deviceName = "hot01";
        params.ssid = "HomeNet";
        params.password = "home-pass";
        // run() is called on the test thread, so the switch request is sent before the wait below.
        new SwitchApTask(PhoneApConfig.getInstance(), onHotspot("hot01"), params).run();
        waitFor(() -> provisioned("hot01"));
        // Running SwitchApTask is what marks the flow as old.
        assertTrue(PhoneApConfig.getInstance().isFromOldHotspotFlow());
        assertTrue(provisioned("hot01"));
        // toggleProvision comes after the device has already switched; the flow still ends in a
        // successful onProvisionedResult.
        call(FY, "toggleProvision_sync", "{\"ssid\":\"HomeNet\",\"password\":\"home-pass\",\"timeout\":30000}");
        call(FY, "recoverWiFiConnect_sync", "{}");
        PhoneApActions.hotspot(false);
        JSONObject done = result(add, "onProvisionedResult");
        assertTrue(done.toString(), done.getBoolean("flag"));
        assertEquals("hot01", done.getJSONObject("deviceInfo").getString("deviceName"));
    }

    /** switchAp to a device on the hotspot (its cipherType picks the encoding); the listener's outcome. */
    private static List<String> switchWith(String deviceName) {
        // Each outcome is stored as "succ" or "fail:" plus the message.
        final List<String> outcome = new CopyOnWriteArrayList<>();
        PhoneApConfig pac = PhoneApConfig.getInstance();
        pac.switchAp(onHotspot(deviceName), "HomeNet", "home-pass", 1, new PhoneApConfig.SwitchApListener() {
            @Override
            public void onSucc() {
                outcome.add("succ");
            }

            @Override
            public void onFail(String msg) {
                outcome.add("fail:" + msg);
            }
        });
        // Waits until the listener has answered once, for up to 8 s.
        waitFor(() -> !outcome.isEmpty());
        // Removes the pending switch timeout so it cannot fire during a later switch or test.
        pac.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
        return outcome;
    }

    @Test
    public void eachCipherTypeEncodesWhatTheDeviceDecodes() throws Exception {
        // Sign-in comes first here since setUp does not sign in and the switch fetches its key at
        // /awss/cipher/get.
        signIn("alice-code");
        PhoneApActions.hotspot(true);
        // Each of hot01, hot02 and hot03 has its own cipherType in the device table, so the three
        // calls cover the encodings.
        assertEquals(List.of("succ"), switchWith("hot01"));
        assertEquals(List.of("succ"), switchWith("hot02"));
        assertEquals(List.of("succ"), switchWith("hot03"));
        waitFor(() -> provisioned("hot01") && provisioned("hot02") && provisioned("hot03"));
        assertTrue(provisioned("hot01") && provisioned("hot02") && provisioned("hot03"));
    }

    @Test
    public void cloudKeyRulesFallBackToPlainOrFail() throws Exception {
        signIn("alice-code");
        PhoneApActions.hotspot(true);
        // a key that cannot encrypt: the plain password goes out (cipherType 0) and still works
        Cloud.route("/awss/cipher/get", request -> Cloud.Answer.ok("not-a-key"));
        // hot03 switches even though the key could not be used.
        assertEquals(List.of("succ"), switchWith("hot03"));
        waitFor(() -> provisioned("hot03"));
        assertTrue(provisioned("hot03"));
        // no key at all: a server failure, the device is not switched
        Devices.reset();
        PhoneApActions.hotspot(true);
        // A null key makes switchAp fail with SERVER_FAIL and send nothing to the device.
        Cloud.route("/awss/cipher/get", request -> Cloud.Answer.ok(null));
        assertEquals(List.of("fail:SERVER_FAIL"), switchWith("hot03"));
        assertFalse(provisioned("hot03"));
    }
}
