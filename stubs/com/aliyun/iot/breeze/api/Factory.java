// Replacement for the Breeze SDK's factory: the one Breeze client of the app.
package com.aliyun.iot.breeze.api;

import android.content.Context;

public class Factory {

    private static BreezeImpl breeze;

    public static synchronized IBreeze createBreeze(Context context) {
        if (breeze == null) {
            breeze = new BreezeImpl(context);
        }
        return breeze;
    }
}
