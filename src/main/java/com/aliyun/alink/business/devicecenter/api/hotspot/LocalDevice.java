package com.aliyun.alink.business.devicecenter.api.hotspot;

/**
 * A device found on the phone's hotspot, as its device-info reply describes it. Two entries are
 * the same device when productKey and deviceName are equal.
 */
public class LocalDevice {
    public String productKey;
    public String deviceName;
    public String ip;
    public String cipherType;
    public String random;
    public String type;

    public LocalDevice() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalDevice)) {
            return false;
        }
        LocalDevice other = (LocalDevice) o;
        return same(productKey, other.productKey) && same(deviceName, other.deviceName);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (productKey == null ? 0 : productKey.hashCode()) * 31
                + (deviceName == null ? 0 : deviceName.hashCode());
    }

    @Override
    public String toString() {
        return "LocalDevice{productKey=" + productKey + ", deviceName=" + deviceName + ", ip=" + ip
                + ", cipherType=" + cipherType + ", type=" + type + "}";
    }
}
