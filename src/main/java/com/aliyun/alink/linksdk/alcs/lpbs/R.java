package com.aliyun.alink.linksdk.alcs.lpbs;

public final class R {
        public static final class string {
            public static final int app_name = 0x7f08013d;
        }
        public static final class raw {
            public static final int version = 0x7f070003;
        }
    }
