/*
 * Maps the reply to a sub-device online request onto the caller's ISubDeviceActionListener. The
 * response data is parsed as JSON, and only a code field equal to 200 counts as success. A
 * different code becomes an AError carrying that code. A parse or cast exception becomes an AError
 * with just a message. A failed request forwards its own AError unchanged. Every callback checks
 * for a null listener first, so an online request can be sent without anyone waiting on the
 * result.
 */
package com.aliyun.alink.linksdk.channel.gateway.subdevicechannel;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.ARequest;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.gateway.api.subdevice.ISubDeviceActionListener;
import com.aliyun.alink.linksdk.tools.ALog;

class SubDeviceOnlineListener implements IOnCallListener {

    final SubDeviceChannelImpl channel;
    final ISubDeviceActionListener listener;

    SubDeviceOnlineListener(SubDeviceChannelImpl channel, ISubDeviceActionListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ARequest aRequest, AResponse aResponse) {
        ALog.d("SubDeviceChannelImpl", "online(), onSuceess, rsp = " + ((aResponse != null && aResponse.data != null) ? aResponse.data : ""));
        try{
            String data = (String) aResponse.data;
            JSONObject reply = JSONObject.parseObject(data);
            // A missing code field reads as 0. For example, {"code":460} produces an AError with
            // code 460 and message "code =460", and {} produces code 0.
            int code = reply.getIntValue("code");
            if( 200 == code ){
                if(listener != null ) {listener.onSuccess();}
            }else{
                AError aError = new AError();
                aError.setCode(code);
                aError.setMsg("code =" + code);
                if(listener != null ) {listener.onFailed(aError);}
            }
        }catch (Exception e){
            // A null response, non-string data or text that is not a JSON object all end here. The
            // resulting AError has a message but no code.
            ALog.d("SubDeviceChannelImpl", "topoGetReq(), onSuccess(), parse error, e" + e.toString());
            e.printStackTrace();
            AError aError = new AError();
            aError.setMsg("reqSuccess, parse error, e" + e.toString());
            if(listener != null ) {listener.onFailed(aError);}
        }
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
