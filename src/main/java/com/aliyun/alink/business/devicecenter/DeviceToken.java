/*
 * Holds a device's product key, device name and activation token together with the token's
 * remaining lifetime and the moment that lifetime was accepted. Every lifetime goes through
 * setRemain, which keeps only values from 1 to 46000 and stamps them with the current clock,
 * storing -1 for both fields otherwise. Clearing the token, directly or while copying, also resets
 * the lifetime, and isValid checks the identity fields plus that token and lifetime pairing.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

public class DeviceToken {
    private String productKey = null;//设备所属产品唯一标识符
    private String deviceName = null;//设备在阿里云IoT平台上的唯一标识符
    private String token = null;//设备激活令牌
    private int remain = -1;//激活令牌剩余有效时间
    private long timestamp = -1;//时间戳，Linux元年到现在的毫秒数

    public DeviceToken() {
    }

    /**
     * A null source leaves every default in place. The source's timestamp is not copied: setRemain
     * restamps the copy with the current time, and an empty token forces remain to -1.
     */
    public DeviceToken(DeviceToken info) {
        if (info != null) {
            this.productKey = info.getProductKey();
            this.deviceName = info.getDeviceName();
            this.token = info.getToken();
            if (TextUtils.isEmpty(token)) {
                setRemain(-1);
            } else {
                setRemain(info.getRemain());
            }
        }
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        // An empty token cannot carry a lifetime, so remain and timestamp drop to -1. A non-empty
        // token keeps whatever remain was set before.
        if (TextUtils.isEmpty(this.token)) {
            setRemain(-1);
        }
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        // Only 1 to 46000 is kept. For example, 300 stores 300 and the current millisecond clock,
        // while 0 or 46001 store -1 for both remain and timestamp.
        if (remain < 1 || remain > 46000) {
            this.remain = -1;
            this.timestamp = -1;
        } else {
            this.remain = remain;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Product key and device name must both be non-empty. An empty token then passes on its own; a
     * non-empty token additionally needs remain between 1 and 45999.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(productKey)
                && !TextUtils.isEmpty(deviceName)
                &&
                ((!TextUtils.isEmpty(token) && remain > 0 && remain < 46000)
                        || TextUtils.isEmpty(token)
                );
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("[ pk=").append(productKey)
                .append(", dn=").append(deviceName)
                .append(", token=").append(token)
                .append(", remain=").append(remain)
                .append(", timestamp=").append(timestamp)
                .append("]").toString();
    }

}
