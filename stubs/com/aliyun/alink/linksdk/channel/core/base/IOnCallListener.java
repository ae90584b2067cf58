// Replacement for the IoT channel SDK's call listener: the reply or the failure of one channel call.
package com.aliyun.alink.linksdk.channel.core.base;

public interface IOnCallListener {

    void onSuccess(ARequest request, AResponse response);

    void onFailed(ARequest request, AError error);

    boolean needUISafety();
}
