/*
 * A process-wide singleton that only forwards request cancellation to CoapClient, where an id of
 * -1 is ignored.
 */
package com.aliyun.alink.business.devicecenter;

public class CoapRequestManager {
    private static final CoapRequestManager instance = new CoapRequestManager();

    private CoapRequestManager() {
    }

    public static CoapRequestManager getInstance() {
        return instance;
    }

    public void cancelRequest(long id) {
        CoapClient.getInstance().cancelRequest(id);
    }
}
