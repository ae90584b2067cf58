// Replacement for the ALCS CoAP library's request: code, type, URI ("host:port/path"), payload,
// multicast flag; cancel() stops its replies.
package com.aliyun.alink.linksdk.alcs.coap;

import java.net.InetAddress;

public class AlcsCoAPRequest {

    private final AlcsCoAPConstant.Code code;
    /**
     * Only toString reads the type in this stub, so a CON request is never retransmitted or
     * acknowledged, unlike CoAP, which resends a confirmable message until it is acknowledged.
     */
    private final AlcsCoAPConstant.Type type;
    private String payload;
    private int multicast;
    private int destinationPort = 5683;
    private InetAddress destination;
    private String uri;
    private volatile boolean canceled;

    public AlcsCoAPRequest(AlcsCoAPConstant.Code code, AlcsCoAPConstant.Type type) {
        this.code = code;
        this.type = type;
    }

    public static AlcsCoAPRequest newGet() {
        return new AlcsCoAPRequest(AlcsCoAPConstant.Code.GET, AlcsCoAPConstant.Type.CON);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayloadString() {
        return payload;
    }

    public void setMulticast(int multicast) {
        this.multicast = multicast;
    }

    public boolean isMulticast() {
        return multicast != 0;
    }

    public void setDestinationPort(int port) {
        this.destinationPort = port;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestination(InetAddress destination) {
        this.destination = destination;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    /** No reply reaches the request's handler after this. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "AlcsCoAPRequest{" + code + " " + type + " uri=" + uri + ", multicast=" + multicast + ", payload=" + payload + "}";
    }
}
