// Replacement for the thing SDK's device manager: the one local registry of device basic data
// (devId, iotId, detail and local access-token bookkeeping), the devices and provision channels
// built from it, and discovery of the stand-in devices (standin.Devices) on the local network.
package com.aliyun.alink.linksdk.tmp.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.linksdk.tmp.TmpSdk;
import com.aliyun.alink.linksdk.tmp.config.DeviceConfig;
import com.aliyun.alink.linksdk.tmp.listener.IDevListener;
import com.aliyun.alink.linksdk.tmp.utils.ErrorInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Devices;

public class DeviceManager {

    private static final String TAG = "DeviceManager";
    public static final int ERROR_NOT_INIT = 1;

    private static final DeviceManager INSTANCE = new DeviceManager();

    private final Map<String, DeviceBasicData> basicData = new LinkedHashMap<>();
    private final Map<String, String> iotIds = new HashMap<>();
    private final Map<String, IDevice> devices = new HashMap<>();
    private final Map<String, String> details = new HashMap<>();
    /** devId -> access token the device gave when it answered a local search. */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** devIds that a search added (the discovery cache). */
    private final Set<String> discovered = new HashSet<>();
    private final List<Search> searches = new ArrayList<>();
    private int lastId;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /** Adds the data under a new devId, or under the devId of the entry with its productKey and deviceName. */
    public synchronized DeviceBasicData addDeviceBasicData(DeviceBasicData data) {
        if (data == null) {
            return null;
        }
        DeviceBasicData same = find(data.getProductKey(), data.getDeviceName());
        String devId = same != null ? same.getDevId()
                : data.getDevId() != null ? data.getDevId() : "dev" + (++lastId);
        data.setDevId(devId);
        basicData.put(devId, data);
        if (!TextUtils.isEmpty(data.getIotId())) {
            iotIds.put(devId, data.getIotId());
        }
        return data;
    }

    public synchronized void addDevIotId(String devId, String iotId) {
        if (devId == null) {
            return;
        }
        iotIds.put(devId, iotId);
        DeviceBasicData data = basicData.get(devId);
        if (data != null) {
            data.setIotId(iotId);
        }
    }

    public synchronized String getDevIotId(String devId) {
        return iotIds.get(devId);
    }

    public synchronized List<DeviceBasicData> getAllDeviceDataList() {
        return new ArrayList<>(basicData.values());
    }

    public synchronized DeviceBasicData getDeviceBasicData(String devId) {
        return basicData.get(devId);
    }

    public synchronized DeviceBasicData removeDeviceBasicData(String devId) {
        discovered.remove(devId);
        return basicData.remove(devId);
    }

    /** Forgets the device: its basic data, iotId, detail, access token and built device. */
    public synchronized void removeDevice(String devId) {
        basicData.remove(devId);
        discovered.remove(devId);
        iotIds.remove(devId);
        details.remove(devId);
        accessTokens.remove(devId);
        devices.remove(devId);
    }

    public synchronized void updateDeviceInfo(String oldProductKey, String oldDeviceName,
                                              String productKey, String deviceName) {
        DeviceBasicData data = find(oldProductKey, oldDeviceName);
        if (data != null) {
            data.setProductKey(productKey);
            data.setDeviceName(deviceName);
        }
    }

    public synchronized void clearBasicDataList() {
        basicData.clear();
        discovered.clear();
    }

    /** Keeps the detail text of a registered device. */
    public synchronized boolean saveDeviceDetailInfo(String devId, String detail) {
        if (detail == null || !basicData.containsKey(devId)) {
            return false;
        }
        details.put(devId, detail);
        return true;
    }

    public synchronized boolean isDeviceDetailCache(String devId) {
        return details.containsKey(devId);
    }

    /** The registered devices that hold a local access token. */
    public synchronized JSONArray getLocalAuthedDeviceDataList() {
        JSONArray array = new JSONArray();
        for (DeviceBasicData data : basicData.values()) {
            if (accessTokens.containsKey(data.getDevId())) {
                JSONObject item = new JSONObject();
                try {
                    item.put("devId", data.getDevId());
                    item.put("productKey", data.getProductKey());
                    item.put("deviceName", data.getDeviceName());
                    item.put("iotId", iotIds.get(data.getDevId()));
                    item.put("addr", data.getAddr());
                    item.put("port", data.getPort());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                array.put(item);
            }
        }
        return array;
    }

    public synchronized void clearAccessTokenCache() {
        accessTokens.clear();
    }

    public IDevice createDevice(DeviceConfig config) {
        return build(config, "device");
    }

    public IProvision createProvision(DeviceConfig config) {
        return build(config, "provision");
    }

    private synchronized Built build(DeviceConfig config, String kind) {
        DeviceBasicData data = addDeviceBasicData(
                config.getBasicData() != null ? config.getBasicData() : new DeviceBasicData());
        Built built = new Built(kind, config.getDeviceType(), data);
        devices.put(data.getDevId(), built);
        return built;
    }

    public void discoverDevices(Object tag, long timeout, IDevListener listener) {
        discoverDevices(tag, false, timeout, listener);
    }

    /**
     * Searches the local network for timeout ms (or until stopDiscoverDevices); each device that
     * answers and that the listener's filter (if it is an IDiscoveryFilter) does not drop is added,
     * then the listener gets {"devices":[...]} on the main thread.
     */
    public void discoverDevices(Object tag, boolean clearCache, long timeout, IDevListener listener) {
        if (!TmpSdk.isInit()) {
            Log.w(TAG, "discoverDevices: TmpSdk not started");
            if (listener != null) {
                post(() -> listener.onFail(tag, new ErrorInfo(ERROR_NOT_INIT, "TmpSdk not initialized")));
            }
            return;
        }
        Search search = new Search(tag, listener);
        synchronized (this) {
            if (clearCache) {
                for (String devId : discovered) {
                    basicData.remove(devId);
                }
                discovered.clear();
            }
            searches.add(search);
        }
        new Thread(() -> search.run(timeout), "tmp-discovery").start();
    }

    public void stopDiscoverDevices() {
        List<Search> running;
        synchronized (this) {
            running = new ArrayList<>(searches);
        }
        for (Search search : running) {
            search.stop.countDown();
        }
    }

    private DeviceBasicData find(String productKey, String deviceName) {
        if (TextUtils.isEmpty(productKey) || TextUtils.isEmpty(deviceName)) {
            return null;
        }
        for (DeviceBasicData data : basicData.values()) {
            if (productKey.equals(data.getProductKey()) && deviceName.equals(data.getDeviceName())) {
                return data;
            }
        }
        return null;
    }

    /** A device answering the search: merged into its entry (same productKey and deviceName) or added. */
    private synchronized DeviceBasicData found(DeviceBasicData answer, String token) {
        DeviceBasicData data = find(answer.getProductKey(), answer.getDeviceName());
        if (data == null) {
            data = addDeviceBasicData(answer);
        } else {
            data.setAddr(answer.getAddr());
            data.setPort(answer.getPort());
            data.setLocal(true);
        }
        discovered.add(data.getDevId());
        if (!TextUtils.isEmpty(token)) {
            accessTokens.put(data.getDevId(), token);
        }
        return data;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final class Search {
        final Object tag;
        final IDevListener listener;
        final CountDownLatch stop = new CountDownLatch(1);

        Search(Object tag, IDevListener listener) {
            this.tag = tag;
            this.listener = listener;
        }

        void run(long timeout) {
            JSONArray found = new JSONArray();
            for (JSONObject device : Devices.all()) {
                // On the local network: joined the home network and has an address there.
                if (!device.optBoolean("provisioned") || TextUtils.isEmpty(device.optString("address"))) {
                    continue;
                }
                DeviceBasicData answer = new DeviceBasicData();
                answer.setProductKey(device.optString("productKey"));
                answer.setDeviceName(device.optString("deviceName"));
                answer.setModelType(device.optString("modelType"));
                answer.setAddr(device.optString("address"));
                answer.setPort(device.optInt("port"));
                answer.setLocal(true);
                if (listener instanceof IDiscoveryFilter && ((IDiscoveryFilter) listener).doFilter(answer)) {
                    continue;
                }
                DeviceBasicData data = found(answer, device.optString("token"));
                JSONObject item = new JSONObject();
                try {
                    item.put("devId", data.getDevId());
                    item.put("productKey", data.getProductKey());
                    item.put("deviceName", data.getDeviceName());
                    item.put("addr", data.getAddr());
                    item.put("port", data.getPort());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                found.put(item);
            }
            try {
                stop.await(Math.max(0L, timeout), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (DeviceManager.this) {
                searches.remove(this);
            }
            Log.d(TAG, "discoverDevices found " + found.length());
            if (listener != null) {
                OutputParams params = new OutputParams().put("devices", found);
                post(() -> listener.onSuccess(tag, params));
            }
        }
    }

    /** A device or provision channel built from basic data. */
    private static final class Built implements IDevice, IProvision {
        final String kind;
        final DeviceConfig.DeviceType type;
        final DeviceBasicData data;

        Built(String kind, DeviceConfig.DeviceType type, DeviceBasicData data) {
            this.kind = kind;
            this.type = type;
            this.data = data;
        }

        @Override
        public String getDevId() {
            return data.getDevId();
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("kind", kind);
                json.put("deviceType", String.valueOf(type));
                json.put("devId", data.getDevId());
                json.put("productKey", data.getProductKey());
                json.put("deviceName", data.getDeviceName());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString();
        }
    }
}
