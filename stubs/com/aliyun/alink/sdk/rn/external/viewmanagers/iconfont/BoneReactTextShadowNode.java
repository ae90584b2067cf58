// Replacement for the bone container's text node: keeps the icon font family pages use.
package com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont;

public final class BoneReactTextShadowNode {

    private static volatile String fontFamilyForIconFont;

    private BoneReactTextShadowNode() {
    }

    public static void setFontFamilyForIconFont(String fontFamily) {
        fontFamilyForIconFont = fontFamily;
    }

    public static String getFontFamilyForIconFont() {
        return fontFamilyForIconFont;
    }
}
