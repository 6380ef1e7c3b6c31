package com.talvolor.group;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_stat_kanaka = 0x7f070074;
        public static int kanaka_logo = 0x7f070075;
        public static int launcher_brand = 0x7f070076;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int notify = 0x7f0d0001;

        private raw() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0e0036;
        public static int google_api_key = 0x7f0e0037;
        public static int google_app_id = 0x7f0e0038;
        public static int google_crash_reporting_api_key = 0x7f0e0039;
        public static int google_storage_bucket = 0x7f0e003a;
        public static int project_id = 0x7f0e003b;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
