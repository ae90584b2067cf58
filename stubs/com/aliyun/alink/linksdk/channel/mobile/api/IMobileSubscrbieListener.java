// Replacement for the IoT mobile channel's subscribe listener (the SDK's spelling kept).
package com.aliyun.alink.linksdk.channel.mobile.api;

import com.aliyun.alink.linksdk.channel.core.base.AError;

public interface IMobileSubscrbieListener {

    void onSuccess(String topic);

    void onFailed(String topic, AError error);

    boolean needUISafety();
}
