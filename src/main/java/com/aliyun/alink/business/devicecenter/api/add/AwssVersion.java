package com.aliyun.alink.business.devicecenter.api.add;

/**
 * The provisioning protocol versions a device supports. 0 means not supported.
 */
public class AwssVersion {
    public int ap;
    public int router;
    public int smartconfig;
    public int zconfig;

    public AwssVersion() {
    }

    /**
     * Valid when the device supports at least one protocol.
     */
    public boolean isValid() {
        return ap > 0 || router > 0 || smartconfig > 0 || zconfig > 0;
    }
}
