/*
 * Passes the outcome of a sub-device data upload to an optional ISubDeviceActionListener. Unlike
 * the online and offline listeners, it never inspects the response body. Any success the request
 * layer reports counts as success, and request errors are forwarded as they arrive.
 */
package com.aliyun.alink.linksdk.channel.gateway.subdevicechannel;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.ARequest;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.gateway.api.subdevice.ISubDeviceActionListener;
import com.aliyun.alink.linksdk.tools.ALog;

class SubDeviceUploadListener implements IOnCallListener {
    final SubDeviceChannelImpl channel;
    final ISubDeviceActionListener listener;

    SubDeviceUploadListener(SubDeviceChannelImpl channel, ISubDeviceActionListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ARequest aRequest, AResponse aResponse) {
        ALog.d("SubDeviceChannelImpl", "uploadData(), onSuceess");
        // The response is neither logged nor parsed. When the listener is null, the log line above
        // is the only trace of the success.
        if(listener != null ) {listener.onSuccess();}
    }

    @Override
    public void onFailed(ARequest aRequest, AError aError) {
        if(listener != null ) {listener.onFailed(aError);}
    }

    @Override
    public boolean needUISafety() {
        return true;
    }

}
