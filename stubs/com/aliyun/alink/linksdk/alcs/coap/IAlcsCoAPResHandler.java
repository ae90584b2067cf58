// Replacement for the ALCS CoAP library's resource handler: a request a peer sent to a resource
// (path) the phone serves, e.g. a device's notification.
package com.aliyun.alink.linksdk.alcs.coap;

public interface IAlcsCoAPResHandler {

    void onRecRequest(AlcsCoAPContext context, AlcsCoAPRequest request);
}
