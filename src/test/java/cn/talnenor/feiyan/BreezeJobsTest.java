/*
 * Runs FYBreezeModule's BLE calls end to end against BleWorld and Devices, both reset before each
 * test along with a new Host page and a successful init_sync. Asynchronous answers come as JSON
 * callbacks named by their "listener" field, and event() waits for one by name. openLock connects
 * the lock at LOCK_MAC and yields its deviceId, which send() puts into the arguments of later
 * messages. Messages travel as hex strings: FYBreezeModule.stringToByteArray turns them into
 * bytes, and replies come back as spaced upper-case hex from getHexBinString. The last test checks
 * BreezeClient's init guard through ShadowLog.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.aliyun.alink.business.devicecenter.BreezeClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.uzmap.pkg.uzcore.UZWebView;

import cn.talnenor.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.BleWorld;
import standin.Devices;

/** BLE jobs: FYBreezeModule through the Breeze replacement, BreezeClient. */
@RunWith(RobolectricTestRunner.class)
public class BreezeJobsTest {

    private static final long T = 5000;
    private static final String BZ = "FYBreezeModule";
    /**
     * Mac of the lock device that BleWorld answers for; openLock and BleWorld.byMac both use it.
     */
    private static final String LOCK_MAC = "A4:C1:38:5F:00:01";

    @Before
    public void start() throws Exception {
        Host.start();
        Devices.reset();
        BleWorld.reset();
        assertEquals(0, Host.call(BZ, "init_sync", "{}").result);
    }

    /**
     * Waits up to T for the first callback whose "listener" field equals name.
     */
    private static JSONObject event(Host.Call call, String name) {
        return call.await(json -> name.equals(json.optString("listener")), T);
    }

    /** Opens the lock by mac; returns its deviceId. */
    private static int openLock() {
        // An isReady of 1 in the state event means the device is connected.
        JSONObject state = event(Host.call(BZ, "breezeOpenMac", "{\"mac\":\"" + LOCK_MAC + "\"}"), "onConnectionStateChange");
        assertEquals(1, state.optInt("isReady"));
        return state.optInt("deviceId");
    }

    /**
     * Builds the breezeSendMessage arguments as text. A needResp of 1 asks for an onResponse
     * answer carrying the reply; 0 gives onOpSuccess or onOpError.
     */
    private static String send(int deviceId, String message, int needResp) {
        return "{\"deviceId\":" + deviceId + ",\"message\":\"" + message + "\",\"needResp\":" + needResp + "}";
    }

    @Test
    public void scanStoresDevicesByRssiForOpenAndCloseDevice() {
        // Before any scan no device is stored for that rssi, so opening returns 0.
        assertEquals(0, Host.call(BZ, "breezeOpenDevice", "{\"rssi\":-58}").result);
        Host.Call scan = Host.call(BZ, "startLeScan", "{}");
        // as a script does: open by the rssi once the scan has stored it (0 until then)
        Host.Call open = Host.call(BZ, "breezeOpenDevice", "{\"rssi\":-71}");
        // The open call is repeated until its result is no longer 0 or T has passed; open keeps
        // the last call, whose callbacks carry the connection state.
        for (long end = System.currentTimeMillis() + T; Integer.valueOf(0).equals(open.result)
                && System.currentTimeMillis() < end; ) {
            Host.idle(20);
            open = Host.call(BZ, "breezeOpenDevice", "{\"rssi\":-71}");
        }
        assertNotNull(scan.await(json -> "onLeScan".equals(json.optString("listener")) && json.optInt("rssi") == -71, T));
        // stopLeScan takes the listenerId that startLeScan returned, and returns 1 when it stops
        // that scan.
        assertEquals(1, Host.call(BZ, "stopLeScan", "{\"listenerId\":\"" + scan.result + "\"}").result);
        assertEquals(1, event(open, "onConnectionStateChange").optInt("isReady"));
        JSONObject close = event(Host.call(BZ, "breezeCloseDevice", "{\"rssi\":-71}"), "onConnectionStateChange");
        assertEquals(0, close.optInt("isReady"));
        // Closing by an rssi never stored returns 0.
        assertEquals(0, Host.call(BZ, "breezeCloseDevice", "{\"rssi\":-60}").result);
    }

    @Test
    public void openAndCloseByMacReportReadiness() {
        openLock();
        // An unknown mac still answers, with isReady 0, rather than staying silent.
        JSONObject unknown = event(Host.call(BZ, "breezeOpenMac", "{\"mac\":\"00:00:00:00:00:00\"}"), "onConnectionStateChange");
        assertEquals(0, unknown.optInt("isReady"));
        JSONObject close = event(Host.call(BZ, "breezeCloseMac", "{\"mac\":\"" + LOCK_MAC + "\"}"), "onConnectionStateChange");
        assertEquals(0, close.optInt("isReady"));
    }

    @Test
    public void sendMessageWithResponseGivesTheReplyAsHexWithoutOnlyItsSuccess() {
        int deviceId = openLock();
        // another page's module instance keeps the devices opened before
        new FYBreezeModule(new UZWebView(Host.page()));
        // With needResp 1, the reply bytes come back as hex, each byte as two upper-case digits
        // and a space: "0102a0" gets "81 02 A0 ".
        JSONObject reply = event(Host.call(BZ, "breezeSendMessage", send(deviceId, "0102a0", 1)), "onResponse");
        assertEquals(0, reply.optInt("code"));
        assertEquals("81 02 A0 ", reply.optString("data"));
        Host.Call noResp = Host.call(BZ, "breezeSendMessage", send(deviceId, "0201", 0));
        assertNotNull(event(noResp, "onOpSuccess"));
        // BleWorld keeps the last message sent to the lock, in its original hex form.
        assertEquals("0201", BleWorld.byMac(LOCK_MAC).optJSONObject("ble").optString("lastMessage"));
        // An unknown deviceId returns 0 directly.
        assertEquals(0, Host.call(BZ, "breezeSendMessage", send(99, "01", 1)).result);
    }

    @Test
    public void oddLengthHexGivesNoBytesAndAnError() {
        int deviceId = openLock();
        // "123" has odd length, so it gives no bytes: onOpError with errorCode 2 without a
        // response, or code 2 and empty data with one.
        JSONObject opError = event(Host.call(BZ, "breezeSendMessage", send(deviceId, "123", 0)), "onOpError");
        assertEquals(2, opError.optInt("errorCode"));
        JSONObject response = event(Host.call(BZ, "breezeSendMessage", send(deviceId, "123", 1)), "onResponse");
        assertEquals(2, response.optInt("code"));
        assertEquals("", response.optString("data"));
    }

    @Test
    public void hexConvertsBothWays() {
        // Two hex digits make one byte, case is ignored and colons are skipped: "a1:b2:c3" gives
        // A1 B2 C3, while the odd-length "abc" gives null.
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x0F, 0x00}, FYBreezeModule.stringToByteArray("A10f00"));
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, FYBreezeModule.stringToByteArray("a1:b2:c3"));
        assertNull(FYBreezeModule.stringToByteArray("abc"));
        // Each byte becomes two upper-case digits and a trailing space, so 0x0A, 0xFF gives "0A FF
        // ".
        assertEquals("0A FF ", FYBreezeModule.getHexBinString(new byte[]{0x0A, (byte) 0xFF}));
    }

    @Test
    public void deviceMessagesReachTheCallbackUntilRemoved() {
        int deviceId = openLock();
        // An unknown deviceId returns 0; a known one returns a listenerId, used below for removal.
        assertEquals(0, Host.call(BZ, "deviceAddOnMessageCallback", "{\"deviceId\":99}").result);
        Host.Call add = Host.call(BZ, "deviceAddOnMessageCallback", "{\"deviceId\":" + deviceId + "}");
        BleWorld.deviceMessage(LOCK_MAC, new byte[]{0x0A, 0x0B});
        assertEquals("0A 0B ", event(add, "onMessage").optString("message"));
        Object removed = Host.call(BZ, "deviceRemoveOnMessageCallback",
                "{\"deviceId\":" + deviceId + ",\"listenerId\":\"" + add.result + "\"}").result;
        // Removal returns the same listenerId it was given.
        assertEquals(add.result, removed);
        BleWorld.deviceMessage(LOCK_MAC, new byte[]{0x0C});
        // After removal, the next device message must not reach the callback; idling lets any
        // delivery run before the count is checked.
        Host.idle(300);
        assertEquals(1, add.callbacks.size());
    }

    @Test
    public void deviceInfoThenBindGoesToTheCloudAsIotAuth() throws Exception {
        int deviceId = openLock();
        Host.call(BZ, "getDeviceInfo", "{\"deviceId\":" + deviceId + "}");
        // the info comes with no script callback; the device answers in order, so it is in once a later message is
        assertNotNull(event(Host.call(BZ, "breezeSendMessage", send(deviceId, "0201", 0)), "onOpSuccess"));
        String bind = "{\"productKey\":\"a1BleLockPk\"}";
        // With the "iotAuth" provider removed, binding fails with a message naming it; signing in
        // registers it again.
        IoTAPIClientImpl.getInstance().unregisterIoTAuthProvider("iotAuth");
        assertTrue(event(Host.call(BZ, "bindBreezeDevice", bind), "onFailure").optString("errorMsg").contains("iotAuth"));
        JobSteps.signIn("bob-code");
        try {
            JSONObject bound = event(Host.call(BZ, "bindBreezeDevice", bind), "onResponse");
            assertEquals(200, bound.optInt("code"));
            assertEquals("iot-blelock01", new JSONObject(bound.optString("data")).optString("iotId"));
        } finally {
            // The provider is removed again so the sign-in does not carry into later tests.
            IoTAPIClientImpl.getInstance().unregisterIoTAuthProvider("iotAuth");
        }
        // A productKey with no device info from getDeviceInfo fails with this message.
        JSONObject missing = event(Host.call(BZ, "bindBreezeDevice", "{\"productKey\":\"a1OtherPk\"}"), "onFailure");
        assertEquals("device info is null", missing.optString("errorMsg"));
    }

    @Test
    public void breezeClientInitNeedsAContextAndWarnsOnASecondInit() {
        // init(null) throws both before and after a real init; a second init with a context only
        // logs a warning under the BreezeClient tag.
        assertThrows(RuntimeException.class, () -> BreezeClient.getInstance().init(null));
        BreezeClient.getInstance().init(RuntimeEnvironment.getApplication());
        BreezeClient.getInstance().init(RuntimeEnvironment.getApplication());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BreezeClient");
        assertEquals("BreezeClient has been inited.", logs.get(logs.size() - 1).msg);
        assertThrows(RuntimeException.class, () -> BreezeClient.getInstance().init(null));
    }
}
