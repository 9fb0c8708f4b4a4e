package com.garvavo.gpskeepalive;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ews_primary = 0x7f050066;
        public static int ews_primary_dark = 0x7f050067;
        public static int ic_bg = 0x7f05006c;
        public static int status_error = 0x7f05030b;
        public static int status_idle = 0x7f05030c;
        public static int status_ok = 0x7f05030d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f0700a5;
        public static int ic_notification = 0x7f0700ad;
    }

    public static final class id {
        private id() {}
        public static int lastFixText = 0x7f0800f0;
        public static int baseUrlInput = 0x7f08005a;
        public static int btnBatteryHint = 0x7f080065;
        public static int btnSave = 0x7f080066;
        public static int btnTest = 0x7f080067;
        public static int nameInput = 0x7f080137;
        public static int resumeBootCheck = 0x7f080173;
        public static int roleSpinner = 0x7f080179;
        public static int sessionText = 0x7f080193;
        public static int shareSwitch = 0x7f080194;
        public static int statusText = 0x7f0801b6;
        public static int tokenInput = 0x7f0801df;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class raw {
        private raw() {}
        public static int sonar_ping = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int action_stop_sharing = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int base_url_required = 0x7f0f001f;
        public static int btn_battery = 0x7f0f0026;
        public static int btn_save = 0x7f0f0027;
        public static int btn_test = 0x7f0f0028;
        public static int footer_note = 0x7f0f004b;
        public static int hint_base_url = 0x7f0f004d;
        public static int hint_name = 0x7f0f004e;
        public static int hint_token = 0x7f0f004f;
        public static int label_base_url = 0x7f0f0052;
        public static int label_name = 0x7f0f0053;
        public static int label_role = 0x7f0f0054;
        public static int label_token = 0x7f0f0055;
        public static int last_fix_fmt = 0x7f0f0056;
        public static int last_fix_none = 0x7f0f0057;
        public static int notification_channel_desc = 0x7f0f00bc;
        public static int notification_channel_name = 0x7f0f00bd;
        public static int notification_static_big = 0x7f0f00be;
        public static int notification_static_text = 0x7f0f00bf;
        public static int notification_title = 0x7f0f00c0;
        public static int permission_denied = 0x7f0f00c6;
        public static int resume_on_boot = 0x7f0f00c7;
        public static int saved = 0x7f0f00c8;
        public static int session_fmt = 0x7f0f00cd;
        public static int share_location = 0x7f0f00ce;
        public static int status_off = 0x7f0f00d2;
        public static int status_starting = 0x7f0f00d3;
        public static int subtitle = 0x7f0f00d4;
        public static int test_fail = 0x7f0f00d5;
        public static int test_ok = 0x7f0f00d6;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120000;
    }

    public static final class style {
        private style() {}
        public static int Theme_EwsGpsKeepAlive = 0x7f100227;
    }
}
