/*
 * Exercises device discovery through the FYDeviceCenterModule and FeiYan call paths; each call
 * returns a Host.Call whose callbacks list grows as listener events arrive. setUp starts the host,
 * resets the device table, joins HomeNet and signs in, in that order, so every test starts from
 * the same LAN and session. Tests start discovery, wait on callbacks with await, and give a device
 * an address to put it on the LAN. They check what is reported and that events stop after
 * stopDiscovery. tearDown stops discovery and reinstalls the PhoneApWorld routes that a test may
 * have replaced with Cloud.route.
 */
package com.aliyun.alink.business.devicecenter;

import static cn.talnenor.feiyan.JobSteps.call;
import static cn.talnenor.feiyan.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.talnenor.example.Host;
import cn.talnenor.example.WifiActions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Cloud;
import standin.Devices;
import standin.PhoneApWorld;

/** Discovery jobs: LAN devices, cloud enrollees and the bind token. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    /**
     * Module name passed as the first argument of call for the _sync methods.
     */
    private static final String FY = "FYDeviceCenterModule";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Devices.reset();
        WifiActions.join("HomeNet");
        signIn("alice-code");
    }

    @After
    public void tearDown() {
        // Runs even when the test already stopped discovery, so an unfinished test does not leave
        // discovery posting callbacks into the next one.
        call(FY, "stopDiscovery_sync", "{}");
        // Undoes route overrides such as the one in enrolleeRequestAsksForTheFirstPageOfHundred.
        PhoneApWorld.installRoutes();
    }

    /**
     * Names come from onLocalDeviceFound callbacks in arrival order, so a device reported twice
     * appears twice and exact-list assertions catch it.
     */
    private static List<String> found(Host.Call call) {
        List<String> names = new ArrayList<>();
        for (JSONObject json : call.callbacks) {
            if ("onLocalDeviceFound".equals(json.optString("listener"))) {
                // FeiYan puts the DeviceInfo itself, FYDeviceCenterModule its JSON
                Object info = json.opt("deviceInfo");
                // A deviceInfo of any other type would throw ClassCastException here.
                names.add(info instanceof JSONObject ? ((JSONObject) info).optString("deviceName")
                        : ((com.aliyun.alink.business.devicecenter.api.add.DeviceInfo) info).deviceName);
            }
        }
        return names;
    }

    @Test
    public void fyDiscoversLanDevicesOnceAndEnrolleesUntilStopped() throws Exception {
        Host.Call discovery = call(FY, "startDiscovery_sync", "{}");
        // Returns the first callback matching the predicate within 5000 ms; the assertNotNull
        // treats a miss as failure.
        JSONObject enrollees = discovery.await(j -> "onEnrolleeDeviceFound".equals(j.optString("listener")), 5000);
        assertNotNull(enrollees);
        JSONArray devices = enrollees.getJSONArray("devices");
        // The cloud enrollee list carries two devices, in the order bulb01 then socket01.
        assertEquals(2, devices.length());
        assertEquals("bulb01", devices.getJSONObject(0).getString("deviceName"));
        assertEquals("socket01", devices.getJSONObject(1).getString("deviceName"));

        // a device joining the LAN later is found by a later query; each device is reported once
        Devices.byKey("a1HotPk", "hot01").put("address", "192.168.1.60");
        // hot01 has no address until now, so only a later LAN query can find it; the wait is
        // longer than the 5 s used for first results.
        assertNotNull(discovery.await(j -> found(discovery).contains("hot01"), 8000));
        // The exact list shows lamp01 and plug01 were not reported again by the later queries.
        assertEquals(List.of("lamp01", "plug01", "hot01"), found(discovery));
        // The first onLocalDeviceFound is lamp01; on this path its deviceInfo is a JSONObject.
        JSONObject lamp = discovery.callbacks.stream()
                .filter(j -> "onLocalDeviceFound".equals(j.optString("listener"))).findFirst().get()
                .getJSONObject("deviceInfo");
        assertEquals("a1LampPk", lamp.getString("productKey"));
        assertEquals("light", lamp.getString("devType"));
        assertEquals(1, lamp.getJSONObject("awssVer").getInt("router"));

        // getLanDevices returns the devices found so far directly as its result: lamp01, plug01
        // and hot01 make 3.
        JSONArray lan = (JSONArray) call(FY, "getLanDevices_sync", "{}").result;
        assertEquals(3, lan.length());
        assertEquals(1, lan.getJSONObject(1).getJSONObject("awssVer").getInt("zconfig"));

        call(FY, "stopDiscovery_sync", "{}");
        // Snapshot of the event count before a new device appears after the stop.
        int events = discovery.callbacks.size();
        Devices.byKey("a1HotPk", "hot02").put("address", "192.168.1.61");
        Host.idle(3500);
        // An unchanged count after 3.5 s shows that no query or callback ran once discovery
        // stopped.
        assertEquals(events, discovery.callbacks.size());
    }

    @Test
    public void fyGetsTheTokenOfALanDeviceAndFailsOtherwise() throws Exception {
        Host.Call discovery = call(FY, "startDiscovery_sync", "{}");
        // The token request follows once lamp01 has been found, as the test name requires a LAN
        // device.
        assertNotNull(discovery.await(j -> found(discovery).contains("lamp01"), 5000));
        // The timeout in the request JSON is in milliseconds.
        Host.Call token = call(FY, "getDeviceToken_sync", "{\"productKey\":\"a1LampPk\",\"deviceName\":\"lamp01\",\"timeout\":3000}");
        JSONObject ok = token.await(5000);
        assertEquals("onSuccess", ok.getString("listener"));
        assertEquals("tok-lamp01", ok.getString("token"));

        Host.Call unknown = call(FY, "getDeviceToken_sync", "{\"productKey\":\"a1NonePk\",\"deviceName\":\"none01\",\"timeout\":3000}");
        // A device never found on the LAN fails with reason deviceNotFound.
        assertEquals("deviceNotFound", unknown.await(5000).getString("reason"));

        // a found device that does not answer: the timeout ends the request
        Devices.byKey("a1PlugPk", "plug01").put("tokenSilent", true);
        // A 300 ms timeout against a 3000 ms wait leaves room for the timeout to fire.
        Host.Call silent = call(FY, "getDeviceToken_sync", "{\"productKey\":\"a1PlugPk\",\"deviceName\":\"plug01\",\"timeout\":300}");
        JSONObject timeout = silent.await(3000);
        assertEquals("onFail", timeout.getString("listener"));
        assertEquals("timeout", timeout.getString("reason"));
        // Idling another 300 ms proves the timeout produces a single callback and no late second
        // answer.
        Host.idle(300);
        assertEquals(1, silent.callbacks.size());
    }

    @Test
    public void feiYanReportsEveryDeviceUntilStopped() throws Exception {
        // The FeiYan path uses the method names without the _sync suffix.
        Host.Call discovery = call("FeiYan", "startDiscovery", "{}");
        assertNotNull(discovery.await(j -> "onEnrolleeDeviceFound".equals(j.optString("listener")), 5000));
        assertNotNull(discovery.await(j -> found(discovery).contains("plug01"), 5000));
        // hot01 is missing because this test never gives it an address.
        assertEquals(List.of("lamp01", "plug01"), found(discovery));
        call("FeiYan", "stopDiscovery", "{}");
        int events = discovery.callbacks.size();
        Devices.byKey("a1HotPk", "hot02").put("address", "192.168.1.61");
        Host.idle(3500);
        assertEquals(events, discovery.callbacks.size());
    }

    @Test
    public void enrolleeRequestAsksForTheFirstPageOfHundred() throws Exception {
        final List<Map<String, Object>> asked = new CopyOnWriteArrayList<>();
        // Records each enrollee request's params and answers an empty object; tearDown restores
        // the default route.
        Cloud.route("/awss/enrollee/list/get", request -> {
            // A HashMap copy snapshots the params as they were at the request.
            asked.add(new HashMap<>(request.params));
            return Cloud.Answer.ok(new JSONObject());
        });
        call(FY, "startDiscovery_sync", "{}");
        // Polls in 20 ms idle steps for up to 5 s; if no request came, asked.get(0) throws
        // IndexOutOfBoundsException.
        for (long end = System.currentTimeMillis() + 5000; asked.isEmpty() && System.currentTimeMillis() < end; ) {
            Host.idle(20);
        }
        // String.valueOf makes the check pass whether the param was sent as a number or a string.
        assertEquals("100", String.valueOf(asked.get(0).get("pageSize")));
        assertEquals("1", String.valueOf(asked.get(0).get("pageNum")));
    }
}
