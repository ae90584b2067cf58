// Replacement for the ALCS CoAP library's response: the reply's payload text.
package com.aliyun.alink.linksdk.alcs.coap;

public class AlcsCoAPResponse {

    private final String payload;

    public AlcsCoAPResponse(String payload) {
        this.payload = payload;
    }

    public String getPayloadString() {
        return payload;
    }

    @Override
    public String toString() {
        return "AlcsCoAPResponse{" + payload + "}";
    }
}
