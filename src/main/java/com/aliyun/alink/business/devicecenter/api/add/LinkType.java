package com.aliyun.alink.business.devicecenter.api.add;

/**
 * The provisioning link types a script names in setDevice or setAliProvisionMode.
 */
public enum LinkType {
    ALI_ROUTER_AP("routerAp"),

    ALI_BROADCAST("broadcast"),

    ALI_PHONE_AP("phoneAp");

    private final String name;

    LinkType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
