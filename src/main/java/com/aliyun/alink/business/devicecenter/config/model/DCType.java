/*
 * Lists device configuration types, each carrying a string name used by callers. Some types have
 * an empty name, and AlibabaSoftAp shares "alinkBroadcast" with AlibabaBroadcast. isAliDCType
 * depends on the order of declaration, and getDCTypeFromLinkType maps link type names to these
 * names.
 */
package com.aliyun.alink.business.devicecenter.config.model;

import com.aliyun.alink.business.devicecenter.api.add.LinkType;

public enum DCType {
    AlibabaBroadcast("alinkBroadcast"),

    AlibabaP2P("alinkP2P"),

    AlibabaRouterAp("alinkRouter"),

    AlibabaSoftAp("alinkBroadcast"),

    AlibabaPhoneAp("alinkHotspot"),

    AlibabaZero("alinkZero"),

    AlibabaPlugin("alinkPlugin"),

    MXChip("alinkSoftAp"),

    HF(""),

    XK(""),

    DL(""),

    Midea(""),

    Wiimu(""),

    Opple(""),

    ACP("");

    private String name = null;

    DCType(String _name) {
        name = _name;
    }

    /**
     * Enum constants are single shared instances, so a new name is seen everywhere, including by
     * getDCTypeFromLinkType.
     */
    public void setName(String _name) {
        name = _name;
    }

    public String getName() {
        return name;
    }

    public static boolean isAliDCType(DCType type) {
        boolean ret = false;

        if (type != null) {
            // The seven Alibaba constants come before MXChip, so AlibabaPlugin (ordinal 6) gives
            // true and MXChip (7) gives false; null gives false.
            ret = type.ordinal() < MXChip.ordinal();
        }

        return ret;
    }

    public static String getDCTypeFromLinkType(String linkType) {

        String type;

        // Only three link types match; any other value, including null, falls back to
        // "alinkDefault", and calling equals on the constant avoids a null dereference.
        if (LinkType.ALI_ROUTER_AP.getName().equals(linkType)) {
            type = AlibabaRouterAp.getName();
        } else if (LinkType.ALI_BROADCAST.getName().equals(linkType)) {
            type = AlibabaBroadcast.getName();
        } else if (LinkType.ALI_PHONE_AP.getName().equals(linkType)) {
            type = AlibabaPhoneAp.getName();
        }else{
            type = "alinkDefault";
        }
        return type;
    }
}
