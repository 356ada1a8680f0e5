package com.lornetra.talriLia.healthrecord.healthvault;

public final class R {

    public static final class id {
        public static final int result_go = 2131427734;
        public static final int thingdata_label = 2131428509;
        public static final int thingdata_value = 2131428510;
        public static final int thingtype_cell = 2131428511;
        public static final int thingtype_label = 2131428512;
    }

    public static final class color {
        public static final int color_background = 2131296264;
        public static final int color_cellback = 2131296265;
        public static final int color_divider = 2131296266;
        public static final int color_label = 2131296267;
        public static final int color_text = 2131296268;
        public static final int color_titleback = 2131296269;
        public static final int color_transparent = 2131296270;
        public static final int color_trim = 2131296271;
    }

    public static final class drawable {
        public static final int btn_default_normal = 2130837585;
        public static final int btn_default_normal_disable = 2130837586;
        public static final int btn_default_normal_disable_focused = 2130837587;
        public static final int btn_default_pressed = 2130837588;
        public static final int btn_default_selected = 2130837589;
        public static final int btn_default_small_normal = 2130837590;
        public static final int btn_default_small_normal_disable = 2130837591;
        public static final int btn_default_small_normal_disable_focused = 2130837592;
        public static final int btn_default_small_pressed = 2130837593;
        public static final int btn_default_small_selected = 2130837594;
        public static final int home = 2130837755;
        public static final int home_big = 2130837756;
        public static final int ic_launcher = 2130837798;
        public static final int logout = 2130837879;
        public static final int share = 2130837967;
        public static final int small_right = 2130837968;
        public static final int underlined_selectable_item_background = 2130838007;
    }

    public static final class layout {
        public static final int thingdata_row = 2130903269;
        public static final int thingtype_row = 2130903270;
    }

    public static final class string {
        public static final int app_name = 2131623989;
        public static final int hv_title = 2131624374;
    }

    public static final class style {
        public static final int LargeTitleTheme = 2131689604;
    }
}
