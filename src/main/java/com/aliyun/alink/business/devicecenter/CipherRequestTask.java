/*
 * Chooses how the Wi-Fi password is protected before the switch-AP request, based on cipherType.
 * Type 1 sends Base64 and type 2 sends local AES, both straight to
 * PhoneApConfig.sendSwitchApRequest. Types 3, 4 and 5 first fetch a key from the server through
 * TransitoryClient, and CipherCallback continues from there. Any other value, including null or
 * empty, sends the plaintext password. An exception while encoding or building the request posts
 * MSG_SWITCHAPFail with an SDK error instead of going on.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.api.hotspot.LocalDevice;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

import java.util.HashMap;
import java.util.Map;

class CipherRequestTask implements Runnable {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    final PhoneApConfig phoneApConfig;
    /**
     * Picks the branch in run; the key request itself carries device.cipherType.
     */
    final String cipherType;
    final String password;
    final LocalDevice device;
    final String ssid;
    final PhoneApConfig.SwitchApListener listener;

    CipherRequestTask(PhoneApConfig phoneApConfig, String cipherType, String password, LocalDevice device, String ssid, PhoneApConfig.SwitchApListener listener) {
        this.phoneApConfig = phoneApConfig;
        this.cipherType = cipherType;
        this.password = password;
        this.device = device;
        this.ssid = ssid;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Base64加密
            if ("1".equals(cipherType)) {
                String base64WifiPassword = WifiPasswordCipher.encodeBase64(password);
                // Each handled branch returns, so the plaintext fallback at the end runs only for
                // types not matched here.
                phoneApConfig.sendSwitchApRequest(device, ssid, base64WifiPassword, password, cipherType, listener);
                return;
            }

            // AES加密
            if ("2".equals(cipherType)) {
                String aesWifiPassword = WifiPasswordCipher.encryptAes(password);
                phoneApConfig.sendSwitchApRequest(device, ssid, aesWifiPassword, password, cipherType, listener);
                return;
            }

            // 密钥处理
            if (!TextUtils.isEmpty(cipherType) && cipherType.matches("3|4|5")) {
                Map<String, Object> deviceInfoForCipher = new HashMap<>();
                deviceInfoForCipher.put("productKey", device.productKey);
                deviceInfoForCipher.put("deviceName", device.deviceName);
                // productId is sent as an explicit null and params as an empty map.
                deviceInfoForCipher.put("productId", null);
                deviceInfoForCipher.put("cipherType", device.cipherType);
                deviceInfoForCipher.put("random", device.random);
                deviceInfoForCipher.put("params", new HashMap<String, Object>());

                IoTRequest request = new IoTRequestBuilder()
                        .setApiVersion("1.0.2")
                        .setPath("/awss/cipher/get")
                        .setAuthType("iotAuth")
                        .addParam("deviceInfoForCipher", deviceInfoForCipher)
                        .build();

                // 发送获取密钥请求
                TraceHelper.trackEvent("ALP_phoneApGetCipherStart", new MapBuilder(2)
                        .put("random", device.random)
                        .put("cipherType", device.cipherType)
                        .getMap());
                // Returns before the key arrives; the switch-AP request is sent later from
                // CipherCallback.
                TransitoryClient.getInstance().request(request, new CipherCallback(this));
                return;
            }
        } catch (Exception e) {
            ALog.w(TAG, "AlinkAESHelper.encryptPWD error, e=" + e);
            // Removing first leaves a single pending failure message.
            phoneApConfig.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
            phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SWITCHAPFail, DCErrorCode.SDK_ERROR().setMsg("getCipherAesNull"));
            return;
        }

        // 不支持加密，则按非加密处理
        phoneApConfig.sendSwitchApRequest(device, ssid, password, password, cipherType, listener);
    }
}
