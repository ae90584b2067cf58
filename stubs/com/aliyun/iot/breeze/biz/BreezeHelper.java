// Replacement for the Breeze SDK's business helper: reads a BLE device's identity over the device
// link (an info request frame the device answers with its productKey and deviceName) and binds the
// device to the signed-in user through the IoT API client (an iotAuth request).
package com.aliyun.iot.breeze.biz;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.breeze.api.IBreezeDevice;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BreezeHelper {

    private static final String TAG = "BreezeHelper";
    /** The device-info request frame; the device answers INFO_REPLY followed by its info as JSON. */
    private static final byte INFO_REQUEST = 0x7E;
    private static final byte INFO_REPLY = (byte) 0xFE;
    private static final String BIND_PATH = "/thing/user/breeze/bind";

    public static class DeviceInfo {
        public String productKey;
        public String deviceName;
    }

    public interface IDeviceInfoCallback {
        void onDeviceInfo(DeviceInfo info);
    }

    /** Asks an opened device for its info; nothing is reported when the device gives none. */
    public static void getDeviceInfo(IBreezeDevice device, final IDeviceInfoCallback callback) {
        if (device == null || !device.ready()) {
            ALog.w(TAG, "getDeviceInfo: device not ready");
            return;
        }
        device.sendMessage(new byte[]{INFO_REQUEST}, (IBreezeDevice.ResponseCallback) (code, data) -> {
            if (code != 0 || data == null || data.length < 2 || data[0] != INFO_REPLY) {
                ALog.w(TAG, "getDeviceInfo: no info, code " + code);
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(Arrays.copyOfRange(data, 1, data.length), StandardCharsets.UTF_8));
                DeviceInfo info = new DeviceInfo();
                info.productKey = json.optString("productKey");
                info.deviceName = json.optString("deviceName");
                if (callback != null) {
                    callback.onDeviceInfo(info);
                }
            } catch (Exception e) {
                ALog.w(TAG, "getDeviceInfo: bad info " + e);
            }
        });
    }

    public static void bindBreezeDevice(DeviceInfo info, IoTCallback callback) {
        if (info == null) {
            if (callback != null) {
                callback.onFailure(null, new IllegalArgumentException("device info is null"));
            }
            return;
        }
        IoTRequest request = new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(BIND_PATH)
                .setApiVersion("1.0.0")
                .setAuthType("iotAuth")
                .addParam("productKey", info.productKey)
                .addParam("deviceName", info.deviceName)
                .build();
        new IoTAPIClientFactory().getClient().send(request, callback);
    }
}
