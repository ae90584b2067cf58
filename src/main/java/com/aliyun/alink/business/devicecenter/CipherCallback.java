/*
 * Handles the server's answer to the cipher-key request that CipherRequestTask sends for cipher
 * types 3, 4 and 5. A 200 response with non-empty data supplies the key. That key encrypts the
 * Wi-Fi password, and the result goes to PhoneApConfig.sendSwitchApRequest. Every other outcome
 * posts MSG_SWITCHAPFail with a server error. Each outcome emits one ALP_phoneApGetCipherResult
 * trace event carrying the device's random and cipherType, and all request data is read from the
 * shared task rather than kept here.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

class CipherCallback implements IoTCallback {
    private static final String TAG = "AWSS-AlinkPhoneApConfigStrat";

    /**
     * The task that issued the request; it supplies the password, ssid, device, listener and the
     * PhoneApConfig whose message handler reports failure.
     */
    final CipherRequestTask task;

    CipherCallback(CipherRequestTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(IoTRequest ioTRequest, Exception e) {
        ALog.w(TAG, "startConfig getCipher onFailure e=" + e);
        task.phoneApConfig.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
        task.phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SWITCHAPFail, DCErrorCode.SERVER_FAIL().setMsg("getCipherError:" + e));
        TraceHelper.trackEvent("ALP_phoneApGetCipherResult ", new MapBuilder(2)
                .put("code", "-1")
                .put("subCode", "-1")
                .put("msg", "ApiClientGetCipherFail" + e)
                .put("random", task.device.random)
                .put("cipherType", task.device.cipherType)
                .getMap());
    }

    @Override
    public void onResponse(IoTRequest request, IoTResponse response) {
        // Only code 200 counts as an answer; a null response also falls to the else branch.
        if (null != response && response.getCode() == 200) {
            // The data object is used in its string form as is; null data gives a null key, which
            // the empty check below treats as a failure.
            String aesKey = null == response.getData() ? null : String.valueOf(response.getData());
            if (TextUtils.isEmpty(aesKey)) {
                // 加密失败
                ALog.w(TAG, "switchSsid getCipher onResponse securityAesKey fail. request="
                        + TransitoryClient.getInstance().describeRequest(request) + ",response=" + TransitoryClient.getInstance().describeResponse(response));
                task.phoneApConfig.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
                task.phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SWITCHAPFail, DCErrorCode.SERVER_FAIL().setMsg("getCipherAesNull"));
                TraceHelper.trackEvent("ALP_phoneApGetCipherResult ", new MapBuilder(2)
                        .put("code", "-1")
                        .put("subCode", "0")
                        .put("msg", "getCipherFailAesNull")
                        .put("random", task.device.random)
                        .put("cipherType", task.device.cipherType)
                        .getMap());
            } else {
                ALog.d(TAG, "switchSsid getCipher onResponse aesKey received.");
                TraceHelper.trackEvent("ALP_phoneApGetCipherResult ", new MapBuilder(2)
                        .put("code", "0")
                        .put("subCode", "0")
                        .put("msg", "success")
                        .put("random", task.device.random)
                        .put("cipherType", task.device.cipherType)
                        .getMap());

                // 获取密钥成功，执行加密
                String aesWifiPassword = WifiPasswordCipher.encryptWithKey(task.password, task.device.random, aesKey);
                // Encryption takes the plaintext password, the device's random and the server key.
                // Both the ciphertext and the plaintext are passed on, along with the task's
                // cipherType and listener.
                task.phoneApConfig.sendSwitchApRequest(task.device, task.ssid, aesWifiPassword, task.password, task.cipherType, task.listener);
            }
        } else {
            ALog.w(TAG, "startConfig getCipher onResponse data null. request="
                    + TransitoryClient.getInstance().describeRequest(request) + ",response=" + TransitoryClient.getInstance().describeResponse(response));
            task.phoneApConfig.messageHandler.removeMessages(PhoneApConfig.MSG_SWITCHAPFail);
            task.phoneApConfig.messageHandler.sendDelayed(PhoneApConfig.MSG_SWITCHAPFail, DCErrorCode.SERVER_FAIL().setMsg("getCipherserverFail"));
            // subCode records the server's code, or 0 when no response object arrived at all.
            TraceHelper.trackEvent("ALP_phoneApGetCipherResult ", new MapBuilder(2)
                    .put("code", "-1")
                    .put("subCode", null == response ? "0" : String.valueOf(response.getCode()))
                    .put("msg", "getCipherFailServerError")
                    .put("random", task.device.random)
                    .put("cipherType", task.device.cipherType)
                    .getMap());
        }
    }
}
