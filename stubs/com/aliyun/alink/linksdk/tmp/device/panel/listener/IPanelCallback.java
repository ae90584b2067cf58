// Replacement for the thing SDK's panel call result: success flag and JSON-object text.
package com.aliyun.alink.linksdk.tmp.device.panel.listener;

public interface IPanelCallback {

    void onComplete(boolean isSuccess, Object data);
}
