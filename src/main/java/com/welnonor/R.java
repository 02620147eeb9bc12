package com.welnonor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131099722;
        public static int colorPrimary = 2131099723;
        public static int colorPrimaryDark = 2131099724;
        public static int ic_launcher_background = 2131099786;

        private color() {
        }
    }

    public static final class drawable {
        public static int splash = 2131231310;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int custom_url_scheme = 2131820654;
        public static int gcm_defaultSenderId = 2131820674;
        public static int google_api_key = 2131820676;
        public static int google_app_id = 2131820677;
        public static int google_crash_reporting_api_key = 2131820678;
        public static int google_storage_bucket = 2131820679;
        public static int package_name = 2131820748;
        public static int project_id = 2131820755;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886087;
        public static int AppTheme_NoActionBar = 2131886089;
        public static int AppTheme_NoActionBarLaunch = 2131886090;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
