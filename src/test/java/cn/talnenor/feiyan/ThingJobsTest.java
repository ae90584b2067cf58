/*
 * Drives the thing SDK through the FeiYan, FYBoneThingModule and FYBoneMobileModule modules
 * against the devices held by Devices and ThingWorld. It covers LAN discovery and local auth, the
 * basic-data bookkeeping keyed by devId, device and provision creation, and the panel-device jobs
 * on iot-lamp01. Each test resets Devices, initialises the SDK through FeiYan's tmpSdkInit and
 * clears the basic-data list. Asynchronous answers come as JSON events on the Host.Call. await
 * picks the first event whose field equals a value and fails after 5 seconds. feiYan and panel
 * unwrap the two modules' different success shapes.
 */
package cn.talnenor.feiyan;

import static cn.talnenor.feiyan.JobSteps.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.talnenor.example.Host;

import com.aliyun.alink.linksdk.tmp.extbone.BoneSubDeviceService;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThing;
import com.aliyun.alink.linksdk.tmp.extbone.BoneThingDiscovery;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Devices;
import standin.ThingWorld;

/** Things jobs: the device manager and panel devices through FeiYan, FYBoneThingModule and FYBoneMobileModule. */
@RunWith(RobolectricTestRunner.class)
public class ThingJobsTest {

    private static final String THING = "FYBoneThingModule";
    /**
     * Name under which ThingWorld raises events. The event raised under it shows up as
     * iot-lamp01's last event.
     */
    private static final String LAMP = "iot-lamp01";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Devices.reset();
        call("FeiYan", "tmpSdkInit", "{}");
        call(THING, "clearBasicDataList_sync", "{}");
    }

    /**
     * Compares through String.valueOf, so value may be of any type and is matched against
     * optString. The key and value form the failure message when nothing matches in 5000 ms.
     */
    private static JSONObject await(Host.Call call, String key, Object value) {
        JSONObject json = call.await(j -> String.valueOf(value).equals(j.optString(key)), 5000);
        assertNotNull(key + "=" + value, json);
        return json;
    }

    /** A FeiYan panel call's answer (onComplete "obj" JSON text) after it succeeded. */
    private static JSONObject feiYan(String method, String args) throws Exception {
        // FeiYan answers with bSuc and the result as JSON text in obj, which is parsed here. A
        // failure prints the whole event.
        JSONObject json = await(call("FeiYan", method, args), "listener", "onComplete");
        assertTrue(json.toString(), json.optBoolean("bSuc"));
        return new JSONObject(json.getString("obj"));
    }

    /** A panelDevice*_sync call's onComplete data after it succeeded. */
    private static JSONObject panel(String method, String args) {
        // The thing module's panel jobs use isSuccess instead and carry data as a JSON object, so
        // an absent data field gives null.
        JSONObject json = await(call(THING, method, args), "listener", "onComplete");
        assertTrue(json.toString(), json.optBoolean("isSuccess"));
        return json.optJSONObject("data");
    }

    private static String add(String pk, String dn) {
        return (String) call(THING, "addDeviceBasicData_sync",
                "{\"productKey\":\"" + pk + "\",\"deviceName\":\"" + dn + "\",\"addr\":\"10.0.0.9\",\"port\":5683,\"isLocal\":1}").result;
    }

    private static JSONObject basicData(String devId) {
        return (JSONObject) call(THING, "getDeviceBasicData_sync", "{\"id\":\"" + devId + "\"}").result;
    }

    private static JSONArray list() {
        return (JSONArray) call(THING, "getAllDeviceDataList_sync", "{}").result;
    }

    /**
     * Joins deviceName values with single spaces in list order, e.g. two devices give "lamp01
     * plug01". trim drops the trailing space, and an empty list gives "".
     */
    private static String names(JSONArray list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            names.append(list.optJSONObject(i).optString("deviceName")).append(' ');
        }
        return names.toString().trim();
    }

    /** The device list's names once they equal expected (a background search fills it), else at the timeout. */
    private static String listed(String expected) {
        // Polls every 20 ms because a background search fills the list. It returns the last names
        // either way, so the caller's assertEquals shows what was found.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(names(list())) && System.currentTimeMillis() < end) {
            Host.idle(20);
        }
        return names(list());
    }

    private static JSONArray discover(int clearCache) throws Exception {
        // The 200 ms timeout keeps each search short. The devices array is parsed from the
        // returnValue JSON text of the onSuccess event.
        Host.Call call = call(THING, "discoverDevices_sync",
                "{\"tag\":\"t\",\"clearCache\":" + clearCache + ",\"timeOutInMilSec\":200}");
        JSONObject json = await(call, "listener", "onSuccess");
        return new JSONObject(json.getString("returnValue")).getJSONArray("devices");
    }

    @Test
    public void feiYanPanelJobs() throws Exception {
        // panelDeviceInit reports success in field b rather than bSuc, so it is awaited directly
        // instead of through feiYan.
        JSONObject init = await(call("FeiYan", "panelDeviceInit", "{\"iotid\":\"iot-lamp01\"}"), "listener", "onComplete");
        assertTrue(init.optBoolean("b"));
        assertEquals(1, feiYan("getStatus", "{\"iotid\":\"iot-lamp01\"}").getInt("status"));
        // The subscription call is kept open. The property change made next arrives on it as an
        // event whose topic is ThingWorld.TOPIC_PROPERTIES and whose obj text holds the changed
        // items.
        Host.Call events = call("FeiYan", "subAllEvent", "{\"iotid\":\"iot-lamp01\"}");
        feiYan("setProperties", "{\"iotid\":\"iot-lamp01\",\"paramsStr\":\"{\\\"Brightness\\\":80}\"}");
        JSONObject notice = await(events, "topic", ThingWorld.TOPIC_PROPERTIES);
        assertEquals(80, new JSONObject(notice.getString("obj")).getJSONObject("items").getInt("Brightness"));
        assertEquals(80, feiYan("getProperties", "{\"iotid\":\"iot-lamp01\"}").getInt("Brightness"));
        // Toggle returns the switch value in output. Here it reads 1, while in
        // panelDeviceSyncJobs, after LightSwitch was set to 1, it reads 0.
        JSONObject toggled = feiYan("invokeService", "{\"iotid\":\"iot-lamp01\",\"paramsStr\":\"{\\\"identifier\\\":\\\"Toggle\\\"}\"}");
        assertEquals(1, toggled.getJSONObject("output").getInt("LightSwitch"));
        assertEquals("Toggle", feiYan("getTsl", "{\"iotid\":\"iot-lamp01\"}")
                .getJSONArray("services").getJSONObject(0).getString("identifier"));
        // FeiYan's discoverDevices returns before the search ends, so listed waits until both LAN
        // devices appear.
        call("FeiYan", "discoverDevices", "{}");
        assertEquals("lamp01 plug01", listed("lamp01 plug01"));
        // Clearing the token cache through FeiYan also empties the thing module's list of locally
        // authed devices.
        call("FeiYan", "clearAccessTokenCache", "{}");
        assertEquals(0, ((JSONArray) call(THING, "getLocalAuthedDeviceDataList_sync", "{}").result).length());
    }

    @Test
    public void discoveryJobsFindTheLanDevicesAndAuthThem() throws Exception {
        // With clearCache 1 the search finds both devices, lists them as local and authed.
        // clearAccessTokenCache_sync then answers 1 and empties the authed list.
        JSONArray found = discover(1);
        assertEquals(2, found.length());
        assertEquals("lamp01 plug01", names(list()));
        assertEquals(true, list().getJSONObject(0).get("isLocal"));
        JSONArray authed = (JSONArray) call(THING, "getLocalAuthedDeviceDataList_sync", "{}").result;
        assertEquals(2, authed.length());
        assertEquals(1, call(THING, "clearAccessTokenCache_sync", "{}").result);
        assertEquals(0, ((JSONArray) call(THING, "getLocalAuthedDeviceDataList_sync", "{}").result).length());

        // The 60 s search would outlast the test. It is given 100 ms of idling to be running
        // before stopDiscoverDevices_sync answers 1, and the pending call still gets its
        // onSuccess.
        Host.Call longSearch = call(THING, "discoverDevices_sync", "{\"tag\":\"long\",\"timeOutInMilSec\":60000}");
        Host.idle(100);
        assertEquals(1, call(THING, "stopDiscoverDevices_sync", "{}").result);
        assertNotNull(longSearch.await(j -> "onSuccess".equals(j.optString("listener")), 5000));
    }

    @Test
    public void clearCacheDropsEarlierResultsThatNoLongerAnswer() throws Exception {
        discover(0);
        // Marking plug01 unprovisioned stops it answering. A search with clearCache 0 then finds
        // only lamp01 yet keeps plug01 listed from the first search, and only clearCache 1 drops
        // it.
        Devices.byIotId("iot-plug01").put("provisioned", false);
        assertEquals(1, discover(0).length());
        assertEquals("lamp01 plug01", names(list()));
        assertEquals(1, discover(1).length());
        assertEquals("lamp01", names(list()));
    }

    @Test
    public void basicDataJobsKeepDevIdAndIotIdBookkeeping() throws Exception {
        // The devId handed out here is the id every later job in this test takes, except
        // updateDeviceInfo_sync.
        String devId = add("a1SensorPk", "sensor01");
        call(THING, "addDevIotId_sync", "{\"id\":\"" + devId + "\",\"iotId\":\"iot-sensor01\"}");
        assertEquals("iot-sensor01", call(THING, "getDevIotId_sync", "{\"id\":\"" + devId + "\"}").result);
        JSONObject data = basicData(devId);
        assertEquals("iot-sensor01", data.getString("iotId"));
        // isLocal, sent as 1, reads back as boolean true.
        assertEquals(true, data.get("isLocal"));
        // An unknown id answers an empty object rather than null.
        assertEquals(0, basicData("nope").length());

        // Finds the entry by oldPk and oldDn, not by id, and takes the new key from produceKey as
        // spelled. The devId stays the same, as the next read shows.
        call(THING, "updateDeviceInfo_sync", "{\"oldPk\":\"a1SensorPk\",\"oldDn\":\"sensor01\",\"produceKey\":\"a1NewPk\",\"deviceName\":\"sensor02\"}");
        assertEquals("a1NewPk", basicData(devId).getString("productKey"));
        // The detail-cache flag is 0 until saveDeviceDetailInfo_sync stores data for the id, which
        // answers 1, and is 1 afterwards.
        assertEquals(0, call(THING, "isDeviceDetailCache_sync", "{\"id\":\"" + devId + "\"}").result);
        assertEquals(1, call(THING, "saveDeviceDetailInfo_sync", "{\"id\":\"" + devId + "\",\"data\":\"{}\"}").result);
        assertEquals(1, call(THING, "isDeviceDetailCache_sync", "{\"id\":\"" + devId + "\"}").result);

        // Removal answers the removed entry, already carrying the updated name sensor02.
        // getDevIotId_sync is checked only after removeDevice_sync, which leaves it null.
        JSONObject removed = (JSONObject) call(THING, "removeDeviceBasicData_sync", "{\"id\":\"" + devId + "\"}").result;
        assertEquals("sensor02", removed.getString("deviceName"));
        assertEquals(0, basicData(devId).length());
        call(THING, "removeDevice_sync", "{\"id\":\"" + devId + "\"}");
        assertNull(call(THING, "getDevIotId_sync", "{\"id\":\"" + devId + "\"}").result);

        String other = add("a1SensorPk", "sensor03");
        // Answers 1 and drops every entry, here sensor03.
        assertEquals(1, call(THING, "clearBasicDataList_sync", "{}").result);
        assertEquals(0, basicData(other).length());
    }

    @Test
    public void createJobsMapDeviceTypes() throws Exception {
        // The array index is the deviceType number sent, so 0 and 1 map to CLIENT, 2 to PROVISION,
        // 3 to PROVISION_RECEIVER and 4 to SERVER.
        String[] types = {"CLIENT", "CLIENT", "PROVISION", "PROVISION_RECEIVER", "SERVER"};
        String devId = add("a1LampPk", "lamp01");
        for (int type = 0; type < types.length; type++) {
            String args = "{\"productKey\":\"a1LampPk\",\"deviceName\":\"lamp01\",\"deviceType\":" + type + "}";
            // For every type, createDevice_sync answers the devId that add gave for the same
            // productKey and deviceName. createProvision_sync answers JSON text carrying the same
            // devId.
            assertEquals(devId, call(THING, "createDevice_sync", args).result);
            JSONObject provision = new JSONObject((String) call(THING, "createProvision_sync", args).result);
            assertEquals(types[type], provision.getString("deviceType"));
            assertEquals(devId, provision.getString("devId"));
        }
    }

    @Test
    public void panelDeviceSyncJobs() throws Exception {
        // Init answers onComplete and then onDevStateChange with deviceState 2, both on the same
        // call.
        Host.Call init = call(THING, "panelDeviceInit_sync", "{\"iotId\":\"iot-lamp01\"}");
        assertTrue(await(init, "listener", "onComplete").optBoolean("isSuccess"));
        assertEquals(2, await(init, "listener", "onDevStateChange").getInt("deviceState"));
        assertEquals(1, call(THING, "panelDeviceIsInit_sync", "{\"iotId\":\"iot-lamp01\"}").result);
        // Subscribing completes first. A property set afterwards is reported as onNotify on the
        // subscription call, with the changed items under data.
        Host.Call events = call(THING, "panelDeviceSubAllEvents_sync", "{\"iotId\":\"iot-lamp01\"}");
        await(events, "listener", "onComplete");
        panel("panelDeviceSetProperties_sync", "{\"iotId\":\"iot-lamp01\",\"params\":\"{\\\"LightSwitch\\\":1}\"}");
        JSONObject notice = await(events, "listener", "onNotify");
        assertEquals(1, notice.getJSONObject("data").getJSONObject("items").getInt("LightSwitch"));
        assertEquals(1, panel("panelDeviceGetProperties_sync", "{\"iotId\":\"iot-lamp01\"}").getInt("LightSwitch"));
        assertEquals(1, panel("panelDeviceGetStatus_sync", "{\"iotId\":\"iot-lamp01\"}").getInt("status"));
        assertEquals(2, panel("panelDeviceGetTsl_sync", "{\"iotId\":\"iot-lamp01\"}").getJSONArray("properties").length());
        assertEquals(0, panel("panelDeviceInvokeService_sync", "{\"iotId\":\"iot-lamp01\",\"params\":\"{\\\"identifier\\\":\\\"Toggle\\\"}\"}")
                .getJSONObject("output").getInt("LightSwitch"));
        // The raised Error event becomes iot-lamp01's last event.
        assertTrue(ThingWorld.raiseEvent(LAMP, "Error", new JSONObject().put("code", 7)));
        assertEquals("Error", panel("panelDeviceGetLastEvent_sync", "{\"iotId\":\"iot-lamp01\"}").getString("identifier"));
        // The local connection reads CONNECTED, stopping it answers DISCONNECTED, and starting it
        // again answers CONNECTED.
        assertEquals("CONNECTED", panel("panelDeviceGetLocalConnectionState_sync", "{\"iotId\":\"iot-lamp01\"}").getString("state"));
        assertEquals("DISCONNECTED", panel("panelDeviceStopLocalConnect_sync", "{\"iotId\":\"iot-lamp01\"}").getString("state"));
        assertEquals("CONNECTED", panel("panelDeviceStartLocalConnect_sync", "{\"iotId\":\"iot-lamp01\"}").getString("state"));
        // UnInit answers 1, and afterwards IsInit answers 0, the reverse of the check after init.
        assertEquals(1, call(THING, "panelDeviceUnInit_sync", "{\"iotId\":\"iot-lamp01\"}").result);
        assertEquals(0, call(THING, "panelDeviceIsInit_sync", "{\"iotId\":\"iot-lamp01\"}").result);
    }

    @Test
    public void unknownIotIdAnswersAnError() throws Exception {
        // For an iotId no device has, FeiYan answers bSuc false with code 404 in the obj text. The
        // thing module's init fails too and leaves the device uninitialised.
        JSONObject json = await(call("FeiYan", "getProperties", "{\"iotid\":\"iot-none\"}"), "listener", "onComplete");
        assertFalse(json.optBoolean("bSuc"));
        assertEquals(404, new JSONObject(json.getString("obj")).getInt("code"));
        Host.Call init = call(THING, "panelDeviceInit_sync", "{\"iotId\":\"iot-none\"}");
        assertFalse(await(init, "listener", "onComplete").optBoolean("isSuccess"));
        assertEquals(0, call(THING, "panelDeviceIsInit_sync", "{\"iotId\":\"iot-none\"}").result);
    }

    @Test
    public void boneRegisterThingStartsTheSdkAndItsSearchFillsTheList() throws Exception {
        // Answers 0 and registers the three thing plugins by class. It also starts a search whose
        // results reach the device list without a discover call.
        assertEquals(0, call("FYBoneMobileModule", "boneRegisterThing_sync", "{}").result);
        assertEquals(BoneThing.class, BonePluginRegistry.lookup("BoneThing"));
        assertEquals(BoneSubDeviceService.class, BonePluginRegistry.lookup("BoneSubDeviceService"));
        assertEquals(BoneThingDiscovery.class, BonePluginRegistry.lookup("BoneThingDiscovery"));
        assertEquals("lamp01 plug01", listed("lamp01 plug01"));
    }
}
