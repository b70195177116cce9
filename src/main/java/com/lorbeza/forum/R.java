package com.lorbeza.forum;

public final class R {

    public static final class anim {
        public static final int rotate = 2130968576;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int bg = 2130837504;
        public static final int bottomline = 2130837505;
        public static final int button_refresh = 2130837506;
        public static final int ic_launcher = 2130837507;
        public static final int logo = 2130837508;
        public static final int upperline = 2130837509;
    }

    public static final class id {
        public static final int ImageView01 = 2131165193;
        public static final int flipper = 2131165192;
        public static final int imageButtonRefresh = 2131165191;
        public static final int imageViewLogo = 2131165195;
        public static final int linearLayout1 = 2131165190;
        public static final int linearLayout2 = 2131165194;
        public static final int linearLayoutBar = 2131165185;
        public static final int linearLayoutBottom = 2131165189;
        public static final int linearLayoutContent = 2131165187;
        public static final int textViewContent = 2131165188;
        public static final int textViewTitle = 2131165186;
        public static final int widget_root = 2131165184;
    }

    public static final class layout {
        public static final int widget_initial_layout = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int str_connection_error = 2131099649;
        public static final int str_wait_loading = 2131099650;
    }

    public static final class xml {
        public static final int widget_info = 2131034112;
    }
}
