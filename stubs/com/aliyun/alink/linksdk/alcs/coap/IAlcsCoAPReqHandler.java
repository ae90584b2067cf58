// Replacement for the ALCS CoAP library's reply handler: one call per reply to a request sent.
package com.aliyun.alink.linksdk.alcs.coap;

public interface IAlcsCoAPReqHandler {

    /** code 0: a reply arrived; response carries its payload. */
    void onReqComplete(AlcsCoAPContext context, int code, AlcsCoAPResponse response);
}
