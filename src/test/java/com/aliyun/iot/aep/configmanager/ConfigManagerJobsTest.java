/*
 * Checks SimpleConfigManager, a singleton obtained from the application, which fetches a value
 * through an IConfigRequest, keeps it in memory and on file, and tells listeners. Source counts
 * fetches and answers name-N, so each test can tell which fetch produced the stored value.
 * Registering triggers a first fetch; getConfigAsync, onBackToFront and onDeviceChanged refetch
 * the entries registered for them. Since the singleton outlives a test, tests use distinct keys
 * and unregister them; waitFor drives the main looper so fetched values and main-thread callbacks
 * are delivered.
 */
package com.aliyun.iot.aep.configmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerJobsTest {

    /** A config source whose answer changes on every fetch: name-1, name-2, ... */
    static class Source implements SimpleConfigManager.IConfigRequest {
        final String name;
        /**
         * Counts doRequest calls; the third fetch of Source("reg") answers "reg-3".
         */
        final AtomicInteger fetches = new AtomicInteger();

        Source(String name) {
            this.name = name;
        }

        @Override
        public String doRequest() {
            return name + "-" + fetches.incrementAndGet();
        }
    }

    private static SimpleConfigManager manager() {
        return SimpleConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerFetchesKeepsAndTellsOnMainThread() throws Exception {
        final AtomicReference<String> told = new AtomicReference<>();
        final AtomicReference<Thread> toldOn = new AtomicReference<>();
        // MODE_MANUAL entries are fetched at registration and afterwards only on request.
        manager().registerConfig("cfg_reg", SimpleConfigManager.MODE_MANUAL, new Source("reg"),
                new SimpleConfigManager.IOnConfigChangedListener() {
                    @Override
                    public void onConfigChanged(String value) {
                        toldOn.set(Thread.currentThread());
                        told.set(value);
                    }

                    @Override
                    public boolean needUIThread() {
                        return true;
                    }
                });
        waitFor(() -> told.get() != null);
        assertEquals("reg-1", told.get());
        assertSame(Looper.getMainLooper().getThread(), toldOn.get());
        assertEquals("reg-1", manager().getConfig("cfg_reg"));

        // A manual refetch: fetch 2 answers reg-2, which is both told and stored.
        manager().getConfigAsync("cfg_reg");
        waitFor(() -> "reg-2".equals(told.get()));
        assertEquals("reg-2", manager().getConfig("cfg_reg"));
    }

    @Test
    public void getConfigReadsMemoryThenFileElseEmpty() throws Exception {
        Source source = new Source("mem");
        manager().registerConfig("cfg_file", SimpleConfigManager.MODE_MANUAL, source);
        waitFor(() -> "mem-1".equals(manager().getConfig("cfg_file")));
        // After this the value is gone from memory but still on file.
        manager().unregisterConfig("cfg_file");
        // gone from memory, still on file; unregistered keys are not refetched
        manager().getConfigAsync("cfg_file");
        assertEquals("mem-1", manager().getConfig("cfg_file"));
        // One fetch only: getConfigAsync did nothing for the unregistered key.
        assertEquals(1, source.fetches.get());
        // A key never stored, or an empty key, reads as an empty string.
        assertEquals("", manager().getConfig("cfg_none"));
        assertEquals("", manager().getConfig(""));

        // clearCache removes the file copy too, so the file fallback also reads empty.
        manager().clearCache();
        assertEquals("", manager().getConfig("cfg_file"));
    }

    @Test
    public void clearCacheDropsValuesButKeepsRegistrations() throws Exception {
        // Registered for refetch when the app returns to the front.
        manager().registerConfig("cfg_kept", SimpleConfigManager.MODE_BACK_TO_FRONT, new Source("kept"));
        waitFor(() -> "kept-1".equals(manager().getConfig("cfg_kept")));
        manager().clearCache();
        assertEquals("", manager().getConfig("cfg_kept"));
        // still registered: the next fetch is stored again
        manager().onBackToFront();
        waitFor(() -> "kept-2".equals(manager().getConfig("cfg_kept")));
        assertEquals("kept-2", manager().getConfig("cfg_kept"));
        manager().unregisterConfig("cfg_kept");
    }

    @Test
    public void backToFrontAndDeviceChangeRefetchTheirOwnEntries() throws Exception {
        Source front = new Source("front");
        Source device = new Source("device");
        manager().registerConfig("cfg_front", SimpleConfigManager.MODE_BACK_TO_FRONT, front);
        manager().registerConfig("cfg_device", SimpleConfigManager.MODE_DEVICE_LIST_CHANGED, device);
        waitFor(() -> front.fetches.get() == 1 && device.fetches.get() == 1);

        // Only the MODE_DEVICE_LIST_CHANGED entry is refetched; cfg_front keeps front-1.
        manager().onDeviceChanged();
        waitFor(() -> "device-2".equals(manager().getConfig("cfg_device")));
        assertEquals("front-1", manager().getConfig("cfg_front"));

        manager().onBackToFront();
        waitFor(() -> "front-2".equals(manager().getConfig("cfg_front")));
        // onBackToFront leaves the device entry alone: its count stays at 2.
        assertEquals(2, device.fetches.get());
        manager().unregisterConfig("cfg_front");
        manager().unregisterConfig("cfg_device");
    }

    /**
     * Up to 500 rounds of main-looper idle plus a 10 ms sleep, about 5 s, with a last idle for
     * work posted by the final fetch; it does not fail on timeout, the following asserts do.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
