// Stand-in for the APICloud host's module base class. Not APICloud's code.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UZModule {

    /** Modules waiting for an activity result, by request code, as the host keeps them. */
    private static final Map<Integer, UZModule> PENDING = new ConcurrentHashMap<>();

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        PENDING.put(requestCode, this);
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The host's part: hands an activity result back to the module that asked for it. */
    public static boolean deliverActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = PENDING.remove(requestCode);
        if (module == null) {
            return false;
        }
        module.onActivityResult(requestCode, resultCode, data);
        return true;
    }
}
