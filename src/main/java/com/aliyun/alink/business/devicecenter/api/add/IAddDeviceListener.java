/*
 * Receives the add-device steps in order: onPreCheck, then onProvisionPrepare if the check passed,
 * then onProvisioning and onProvisionedResult.
 */
package com.aliyun.alink.business.devicecenter.api.add;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

public interface IAddDeviceListener {
    /**
     * errCode is never null, also when the check passed.
     */
    void onPreCheck(boolean isPassed, DCErrorCode errCode);

    void onProvisionPrepare(int prepareType);

    void onProvisioning();

    void onProvisionStatus(ProvisionStatus provisionStatus);

    void onProvisionedResult(boolean isSuccess, DeviceInfo deviceInfo, DCErrorCode errCode);
}
