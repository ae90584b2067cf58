/*
 * Answers two connectivity questions from Android system services: whether the active network is
 * Wi-Fi and whether a SIM appears to be present.
 */
package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.aliyun.alink.linksdk.tools.ALog;

public class NetworkTypeUtils {
    public static boolean isWiFi(Context context) {
        ConnectivityManager conManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = false;
        // Without a connectivity service the answer is false, and a warning is logged.
        if (conManager == null) {
            ret = false;
            ALog.w("AWSS-NetworkTypeUtils", "isWiFi ConnectivityManager=null");
            return ret;
        }

        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not Wi-Fi.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean hasSim(Context context) {
        boolean ret = false;
        // Any exception, such as getSimState throwing, leaves the result false.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            // Any SIM state other than absent or unknown, such as locked or ready, counts as
            // present.
            ret = true;
            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    ret = false;
                    break;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    ret = false;
                    break;
            }
        } catch (Exception e) {
        }
        return ret;
    }


}
