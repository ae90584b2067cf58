/*
 * Runs host-level module calls under Robolectric and checks what they leave behind. App start
 * keeps the Robolectric application as the FeiYan context. Bone config values written through one
 * module are readable through the other. Device-center init fills the bone plugin registry. Each
 * test starts the host first, then goes through call, which fails on any error the host reports
 * and hands back only the result.
 */
package cn.talnenor.feiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.talnenor.example.Host;

import com.aliyun.alink.business.devicecenter.extbone.BoneAddDeviceBiz;
import com.aliyun.alink.business.devicecenter.extbone.BoneHotspotHelper;
import com.aliyun.alink.business.devicecenter.extbone.BoneLocalDeviceMgr;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Host jobs: app start, bone config, the inits that need only the host. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * Runs before each test so every module call below finds a started host.
     */
    @Before
    public void start() throws Exception {
        Host.start();
    }

    /**
     * Unlike JobSteps.call, this fails through assertNull on the reported error and returns the
     * bare result instead of the call, since these jobs answer synchronously.
     */
    private static Object call(String module, String method, String json) {
        Host.Call call = Host.call(module, method, json);
        assertNull(call.error);
        return call.result;
    }

    @Test
    public void appStartKeepsTheApplication() {
        assertSame(RuntimeEnvironment.getApplication(), FeiYanGlobal.getContext());
    }

    @Test
    public void boneConfigThroughBoneMobileModule() throws Exception {
        call("FYBoneMobileModule", "boneConfigSet_sync", "{\"key\":\"a\",\"value\":\"1\"}");
        assertEquals("1", call("FYBoneMobileModule", "boneConfigGet_sync", "{\"key\":\"a\"}"));
        // boneConfigSetAll_sync answers 1 for the two-entry map. The reads below use getString and
        // expect "2" for the number 2 that was sent.
        assertEquals(1, call("FYBoneMobileModule", "boneConfigSetAll_sync", "{\"params\":{\"b\":2,\"c\":\"x\"}}"));
        JSONObject all = (JSONObject) call("FYBoneMobileModule", "boneConfigGetAll_sync", "{}");
        assertEquals("1", all.getString("a"));
        assertEquals("2", all.getString("b"));
        assertEquals("x", all.getString("c"));
    }

    @Test
    public void boneConfigThroughFeiYan() {
        // FeiYan's boneConfigSet has no result. The value it stores is readable through both
        // FeiYan and FYBoneMobileModule, so the two reach the same config.
        assertNull(call("FeiYan", "boneConfigSet", "{\"key\":\"d\",\"value\":\"4\"}"));
        assertEquals("4", call("FeiYan", "boneConfigGet", "{\"key\":\"d\"}"));
        assertEquals("4", call("FYBoneMobileModule", "boneConfigGet_sync", "{\"key\":\"d\"}"));
    }

    @Test
    public void deviceCenterInitRegistersItsPlugins() {
        // init_sync answers 0 and, as its side effect, registers the three bone plugin classes
        // that are looked up below by name.
        assertEquals(0, call("FYDeviceCenterModule", "init_sync", "{}"));
        assertSame(BoneAddDeviceBiz.class, BonePluginRegistry.lookup("BoneAddDeviceBiz"));
        assertSame(BoneLocalDeviceMgr.class, BonePluginRegistry.lookup("BoneLocalDeviceMgr"));
        assertSame(BoneHotspotHelper.class, BonePluginRegistry.lookup("BoneHotspotHelper"));
    }
}
