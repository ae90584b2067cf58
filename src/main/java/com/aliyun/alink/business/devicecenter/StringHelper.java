package com.aliyun.alink.business.devicecenter;

public class StringHelper {
    /**
     * Two nulls are equal; null and a string are not.
     */
    public static boolean isEqualString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return isEqualString(a, b);
    }
}
