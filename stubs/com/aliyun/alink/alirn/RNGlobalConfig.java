// Replacement for the bone container's global settings: keeps the biz packages it is given.
package com.aliyun.alink.alirn;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RNGlobalConfig {

    private static final List<ReactPackage> BIZ_PACKAGES = new CopyOnWriteArrayList<>();

    private RNGlobalConfig() {
    }

    public static void addBizPackage(ReactPackage reactPackage) {
        if (reactPackage != null) {
            BIZ_PACKAGES.add(reactPackage);
        }
    }

    public static List<ReactPackage> getBizPackages() {
        return new ArrayList<>(BIZ_PACKAGES);
    }
}
