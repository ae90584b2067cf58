// The Android system's Wi-Fi part for the runner: joining or leaving a Wi-Fi network as the
// platform would (connection info, DHCP, the saved network, the active network, the broadcasts).
package cn.talnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Devices;

/** Wi-Fi actions (see Runner.ACTIONS). */
public class WifiActions {

    /**
     * {@code @wifi SSID [password]}: the phone joins Wi-Fi SSID. The stand-in router's network
     * (devices.json "router") needs its password when one is given; its bssid and gateway come
     * from there. {@code @wifi off}: the phone leaves Wi-Fi (mobile data stays).
     */
    static void wifi(int line, String args) {
        String[] parts = args.trim().split("\\s+");
        if (parts[0].isEmpty() || "off".equals(parts[0])) {
            leave();
        } else {
            JSONObject router = Devices.router();
            if (router != null && parts.length > 1 && parts[0].equals(router.optString("ssid"))
                    && !parts[1].equals(router.optString("password"))) {
                System.out.println(line + " ! wrong password for " + parts[0]);
                return;
            }
            join(parts[0]);
        }
        Host.idle(50);
    }

    /** The phone joins ssid: the router's network when ssid is the router's, else a network of its own. */
    public static void join(String ssid) {
        JSONObject router = Devices.router();
        if (router != null && ssid.equals(router.optString("ssid"))) {
            join(ssid, router.optString("bssid"), router.optString("gateway"), -45, 2437);
        } else {
            join(ssid, "02:00:00:00:01:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256), "192.168.2.1", -60, 2437);
        }
    }

    /** The phone is on Wi-Fi ssid (bssid, gateway a.b.c.d; the phone takes a.b.c.100). */
    public static void join(String ssid, String bssid, String gateway, int rssi, int frequency) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        int networkId = savedNetwork(wifi, ssid);

        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(ssid);
        shadow.setBSSID(bssid);
        shadow.setRssi(rssi);
        shadow.setFrequency(frequency);
        shadow.setNetworkId(networkId);
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ipv4(gateway);
        dhcp.ipAddress = ipv4(gateway.substring(0, gateway.lastIndexOf('.')) + ".100");
        dhcp.netmask = ipv4("255.255.255.0");
        shadowOf(wifi).setDhcpInfo(dhcp);

        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast(app, network);
    }

    /** The phone leaves Wi-Fi; mobile data becomes the active network. */
    public static void leave() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        broadcast(app, wifiNetwork);
    }

    /** The id of the saved network for ssid, saving it first when it is new. */
    private static int savedNetwork(WifiManager wifi, String ssid) {
        String quoted = "\"" + ssid + "\"";
        if (wifi.getConfiguredNetworks() != null) {
            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                if (quoted.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted;
        int id = wifi.addNetwork(config);
        wifi.enableNetwork(id, true);
        return id;
    }

    private static void broadcast(Application app, NetworkInfo network) {
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
        app.sendBroadcast(state);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, network.getType());
        app.sendBroadcast(change);
    }

    /** a.b.c.d as DhcpInfo keeps it (little-endian int). */
    private static int ipv4(String dotted) {
        String[] p = dotted.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16 | Integer.parseInt(p[3]) << 24;
    }
}
