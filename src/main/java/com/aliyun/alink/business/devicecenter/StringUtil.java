/*
 * Null-tolerant string equality that forwards to StringHelper.isEqualString.
 */
package com.aliyun.alink.business.devicecenter;

public class StringUtil {
    public static boolean isEqual(String a, String b) {
        return StringHelper.isEqualString(a, b);
    }
}
