package com.lornetra.talriLia.providers;

public final class R {

    public static final class drawable {
        public static final int aetna_performance_network = 2130837510;
        public static final int aetna_whole_health = 2130837511;
        public static final int aexcel = 2130837512;
        public static final int bank = 2130837570;
        public static final int bg_provider_button = 2130837572;
        public static final int bg_provider_patch = 2130837573;
        public static final int ds_phone = 2130837736;
        public static final int green_check = 2130837744;
        public static final int ic_launcher = 2130837798;
        public static final int ic_share = 2130837847;
        public static final int list_arrow = 2130837875;
        public static final int map_color = 2130837883;
        public static final int map_grey = 2130837884;
        public static final int network_status = 2130837911;
        public static final int no_doctor = 2130837914;
        public static final int nurse = 2130837917;
        public static final int onsite = 2130837918;
        public static final int phone_color = 2130837925;
        public static final int phone_grey = 2130837926;
        public static final int red_x = 2130837952;
        public static final int savings_plus = 2130837959;
    }

    public static final class id {
        public static final int icon = 2131427708;
        public static final int priceLevelText = 2131428557;
        public static final int progress = 2131427338;
        public static final int rowsHolder = 2131428558;
        public static final int scrollView1 = 2131427545;
        public static final int sectionHolder = 2131427546;
        public static final int subTitleText = 2131428556;
        public static final int titleText = 2131427547;
    }

    public static final class layout {
        public static final int activity_decision_support = 2130903049;
        public static final int view_decision_support_sectin_row = 2130903281;
        public static final int view_decision_support_section = 2130903282;
    }

    public static final class string {
        public static final int app_name = 2131623989;
    }
}
