/*
 * Process-wide cache of cloud enrollee records, held in one lazily created instance. updateCache
 * passes each entry of a new list to BaseCache.add, and clearCache empties the cache. findDevice
 * scans the entries and returns the first whose enrollee product key and device name both match
 * the given pair.
 */
package com.aliyun.alink.business.devicecenter;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.discover.CloudEnrolleeDeviceModel;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.List;

public class EnrolleeDeviceCache extends BaseCache<CloudEnrolleeDeviceModel> {
    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    static class SingletonHolder {
        private static final EnrolleeDeviceCache INSTANCE = new EnrolleeDeviceCache();
    }

    public static EnrolleeDeviceCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void updateCache(List<CloudEnrolleeDeviceModel> newList) {
        ALog.d("AWSS-EnrolleeDeviceCache", "updateCache");
        // A null or empty list leaves the current entries untouched. It does not clear them.
        if (newList == null || newList.size() < 1) {
            return;
        }

        for (int i = 0; i < newList.size(); i++) {
            add(newList.get(i));
        }
    }

    public void clearCache() {
        ALog.d("AWSS-EnrolleeDeviceCache", "clearCache");
        clear();
    }

    public CloudEnrolleeDeviceModel findDevice(String enrolleePk, String enrolleeDn) {
        if (cacheList == null || cacheList.size() < 1) {
            return null;
        }

        // An empty key can never match, so the scan is skipped and null is returned.
        if (TextUtils.isEmpty(enrolleePk) //
            || TextUtils.isEmpty(enrolleeDn)) {
            return null;
        }

        for (int i = 0; i < size(); i++) {
            CloudEnrolleeDeviceModel temp = get(i);
            // Entries without both registrar keys (regProductKey and regDeviceName) are skipped
            // even when their enrollee keys match. So only records with a known registrar can be
            // returned.
            if (temp == null //
                || TextUtils.isEmpty(temp.regProductKey) //
                || TextUtils.isEmpty(temp.regDeviceName)) {
                continue;
            }

            if (StringHelper.isEqualString(enrolleePk, temp.enrolleeProductKey) //
                && StringHelper.isEqualString(enrolleeDn, temp.enrolleeDeviceName)) {
                return temp;
            }
        }

        return null;
    }
}
