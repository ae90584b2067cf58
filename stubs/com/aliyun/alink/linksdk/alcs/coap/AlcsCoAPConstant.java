// Replacement for the ALCS CoAP library's constants: request codes and message types.
package com.aliyun.alink.linksdk.alcs.coap;

public class AlcsCoAPConstant {

    public enum Code {
        GET, POST
    }

    public enum Type {
        CON, NON
    }
}
