// Replacement for the thing SDK's init config: the init type the caller chose.
package com.aliyun.alink.linksdk.tmp.api;

public class TmpInitConfig {

    public final int type;

    public TmpInitConfig(int type) {
        this.type = type;
    }
}
