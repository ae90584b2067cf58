package com.aliyun.iot.aep.sdk.scan;

public final class R {

    public static final class drawable {
        public static final int rect_round_white_bg = 2130837640;
    }

    public static final class id {
        public static final int imageview_resultview_view = 2131624286;
        public static final int textview_resultview_des = 2131624287;
    }

    public static final class layout {
        public static final int view_showalbumpic = 2130968698;
    }

    public static final class raw {
        public static final int beep = 2131165185;
    }

    public static final class string {
        public static final int app_name = 2131231037;
        public static final int nofoundbarcode = 2131231079;
    }

    public static final class color {
        public static final int color_gray = 2131558455;
        public static final int color_tranblack = 2131558456;
        public static final int color_white = 2131558457;
        public static final int color_white_gray = 2131558458;
        public static final int contents_text = 2131558459;
        public static final int encode_view = 2131558474;
        public static final int possible_result_points = 2131558495;
        public static final int result_minor_text = 2131558504;
        public static final int result_points = 2131558505;
        public static final int result_text = 2131558506;
        public static final int result_view = 2131558507;
        public static final int scancolor = 2131558510;
        public static final int status_text = 2131558515;
        public static final int transparent = 2131558520;
        public static final int viewfinder_laser = 2131558521;
        public static final int viewfinder_mask = 2131558522;
    }
}
