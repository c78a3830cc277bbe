package com.talberel.fitapp.resources;

public final class R {
    public static final class style {
        public static final int IntercomButton = 2131362006;
    }
    public static final class string {
        public static final int app_name = 2131230856;
        public static final int chat_with_us = 2131230860;
        public static final int initialize_error = 2131230869;
        public static final int intercom_gcm_sender_id = 2131230873;
        public static final int title_activity_main = 2131230879;
    }
    public static final class layout {
        public static final int activity_main = 2130968603;
    }
    public static final class drawable {
        public static final int ic_chat = 2130837658;
        public static final int ic_launcher = 2130837659;
        public static final int intercom_push_icon = 2130837704;
        public static final int rounded_badge = 2130837729;
        public static final int rounded_button = 2130837730;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296290;
        public static final int activity_vertical_margin = 2131296348;
        public static final int button_padding = 2131296349;
        public static final int button_text_size = 2131296350;
    }
    public static final class color {
        public static final int intercom_color = 2131558455;
        public static final int intercom_color_disabled = 2131558456;
        public static final int intercom_color_pressed = 2131558457;
    }
}
