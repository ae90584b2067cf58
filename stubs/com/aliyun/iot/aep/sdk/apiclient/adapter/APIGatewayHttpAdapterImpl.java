// Replacement for the IoT SDK's API gateway HTTP adapter: gives the app key the app ships as
// <application> meta-data in its manifest.
package com.aliyun.iot.aep.sdk.apiclient.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class APIGatewayHttpAdapterImpl {

    /** The manifest meta-data entry that holds the app key. */
    public static final String META_APP_KEY = "com.aliyun.iot.appKey";

    private APIGatewayHttpAdapterImpl() {
    }

    /** The app key from the manifest meta-data, or null when the app ships none. */
    public static String getAppKey(Context context, String authCode) {
        Bundle metaData = context.getApplicationInfo() == null ? null : context.getApplicationInfo().metaData;
        if (metaData == null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = info.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("APIGatewayHttpAdapter", "no application info", e);
            }
        }
        return metaData == null ? null : metaData.getString(META_APP_KEY);
    }
}
