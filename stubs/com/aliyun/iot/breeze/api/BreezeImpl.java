// Replacement for the Breeze SDK's client: LE scans that report the BLE devices in range until
// stopped, and open/close of a device by descriptor or mac. The radio is the stand-in standin.BleWorld.
package com.aliyun.iot.breeze.api;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.breeze.BreezeDeviceDescriptor;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.BleWorld;

class BreezeImpl implements IBreeze {

    private static final String TAG = "Breeze";
    /** A scan reports the devices in range once per period until it is stopped. */
    private static final long SCAN_PERIOD_MS = 1000;

    private final Context context;
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Breeze");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<LeScanCallBack, ScheduledFuture<?>> scans = new ConcurrentHashMap<>();
    private final Map<String, BreezeDeviceImpl> devices = new ConcurrentHashMap<>();
    private volatile Config config = new Config.Builder().build();

    BreezeImpl(Context context) {
        this.context = context;
    }

    void log(String msg) {
        if (config.log) {
            ALog.d(TAG, msg);
        }
    }

    @Override
    public void configure(Config config) {
        if (config != null) {
            this.config = config;
        }
    }

    @Override
    public void startLeScan(final LeScanCallBack callback) {
        if (callback == null || scans.containsKey(callback)) {
            return;
        }
        scans.put(callback, worker.scheduleAtFixedRate(() -> {
            for (JSONObject device : BleWorld.inRange()) {
                JSONObject ble = device.optJSONObject("ble");
                int rssi = ble.optInt("rssi");
                log("scan: " + ble.optString("mac") + " rssi " + rssi);
                callback.onLeScan(new BreezeDeviceDescriptor(ble.optString("mac"), rssi), rssi, BleWorld.scanRecord(device));
            }
        }, 0, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS));
    }

    @Override
    public void stopLeScan(LeScanCallBack callback) {
        ScheduledFuture<?> scan = callback == null ? null : scans.remove(callback);
        if (scan != null) {
            scan.cancel(false);
        } else {
            ALog.w(TAG, "stopLeScan: no scan for " + callback);
        }
    }

    @Override
    public void open(boolean autoConnect, BreezeDeviceDescriptor descriptor, ConnectionCallback callback) {
        open(autoConnect, descriptor == null ? null : descriptor.getAddress(), callback);
    }

    @Override
    public void open(boolean autoConnect, final String mac, final ConnectionCallback callback) {
        worker.execute(() -> {
            BreezeDeviceImpl device = mac == null ? null : devices.computeIfAbsent(mac, m -> new BreezeDeviceImpl(this, m));
            if (device != null && device.connect()) {
                log("open " + mac + ": connected");
                report(callback, device, BluetoothProfile.STATE_CONNECTED, BluetoothGatt.GATT_SUCCESS);
            } else {
                log("open " + mac + ": failed");
                if (mac != null) {
                    devices.remove(mac);
                }
                report(callback, null, BluetoothProfile.STATE_DISCONNECTED, BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    @Override
    public void close(BreezeDeviceDescriptor descriptor, ConnectionCallback callback) {
        close(descriptor == null ? null : descriptor.getAddress(), callback);
    }

    @Override
    public void close(final String mac, final ConnectionCallback callback) {
        worker.execute(() -> {
            BreezeDeviceImpl device = mac == null ? null : devices.get(mac);
            if (device == null) {
                report(callback, null, BluetoothProfile.STATE_DISCONNECTED, BluetoothGatt.GATT_FAILURE);
                return;
            }
            device.disconnect();
            log("close " + mac);
            report(callback, device, BluetoothProfile.STATE_DISCONNECTED, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private static void report(ConnectionCallback callback, IBreezeDevice device, int state, int status) {
        if (callback != null) {
            callback.onConnectionStateChange(device, state, status);
        }
    }
}
