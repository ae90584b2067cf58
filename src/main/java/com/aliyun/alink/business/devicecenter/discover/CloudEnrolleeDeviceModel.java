package com.aliyun.alink.business.devicecenter.discover;

/**
 * One entry of the cloud's enrollee list: a device waiting for provisioning (enrollee) and the
 * provisioned device that saw it (reg). Entries with the same four keys are equal.
 */
public class CloudEnrolleeDeviceModel {
    public String regProductKey;
    public String regDeviceName;
    public String enrolleeProductKey;
    public String enrolleeDeviceName;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudEnrolleeDeviceModel)) {
            return false;
        }
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "CloudEnrolleeDeviceModel{reg=" + regProductKey + "/" + regDeviceName + ", enrollee="
                + enrolleeProductKey + "/" + enrolleeDeviceName + "}";
    }
}
