// Stand-in for the APICloud host's utility class: the application context the host keeps.
package com.uzmap.pkg.uzkit;

import android.content.Context;

public class UZUtility {

    private static Context baseContext;

    public static Context getBaseContext() {
        return baseContext;
    }

    /** The host's part: set once the application exists. */
    public static void setBaseContext(Context context) {
        baseContext = context;
    }
}
