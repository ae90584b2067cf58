// The phone-AP area's @ actions: the Android system's part of the phone's hotspot (the user
// switching it on or off, the hotspot state broadcast, Wi-Fi giving way to it and coming back).
package cn.talnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import standin.PhoneApWorld;

/** Actions of the phone-AP area (see Runner.ACTIONS). */
public class PhoneApActions {

    private static Pair<Integer, Boolean> enabledBeforeHotspot;

    /**
     * {@code @hotspot on}: the user switches the phone's hotspot on; Wi-Fi leaves its network and
     * the phone-AP devices waiting nearby join the hotspot. {@code @hotspot off}: the hotspot goes
     * off; when the app asked meanwhile to rejoin a saved network, the phone joins it.
     */
    static void hotspot(int line, String args) {
        hotspot("on".equals(args.trim()));
    }

    /** As {@code @hotspot on} / {@code @hotspot off}. */
    public static void hotspot(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (on) {
            WifiActions.leave();
            enabledBeforeHotspot = shadowOf(wifi).getLastEnabledNetwork();
        }
        Intent state = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
        state.putExtra("wifi_state", on ? 13 : 11);
        app.sendStickyBroadcast(state);
        PhoneApWorld.hotspot(on);
        if (!on) {
            Pair<Integer, Boolean> asked = shadowOf(wifi).getLastEnabledNetwork();
            if (asked != null && asked != enabledBeforeHotspot) {
                for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
                    if (network.networkId == asked.first) {
                        WifiActions.join(network.SSID.replace("\"", ""));
                    }
                }
            }
        }
        Host.idle(50);
    }
}
