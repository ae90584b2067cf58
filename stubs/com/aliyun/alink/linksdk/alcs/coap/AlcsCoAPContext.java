// Replacement for the ALCS CoAP library's exchange context: the peer's address and port.
package com.aliyun.alink.linksdk.alcs.coap;

public class AlcsCoAPContext {

    private final String address;
    private final int port;

    public AlcsCoAPContext(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}
