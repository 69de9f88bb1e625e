package ru.mivovo.app;

/** Application-specific resources (generated from the app R file). */
public final class R {
    private R() {}

    public static final class anim {
        public static int blink_eye = 2130771980;
        public static int fade_in = 2130771997;
        public static int fade_out = 2130771998;
        public static int right_eye_wink = 2130772015;
        private anim() {}
    }

    public static final class animator {
        public static int eye_blink_morph = 2130837507;
        public static int right_eye_wink = 2130837539;
        public static int wink_anim = 2130837540;
        private animator() {}
    }

    public static final class attr {
        public static int colorAccent = 2130903285;
        public static int colorBackground = 2130903286;
        public static int colorBackgroundBox = 2130903287;
        public static int colorBackgroundWhite = 2130903289;
        public static int colorHint = 2130903297;
        public static int colorText = 2130903350;
        private attr() {}
    }

    public static final class color {
        public static int background_box_dark = 2131034141;
        public static int background_box_light = 2131034142;
        public static int background_dark = 2131034143;
        public static int background_light = 2131034146;
        public static int hint_dark = 2131034222;
        public static int hint_light = 2131034223;
        public static int input_background = 2131034224;
        public static int primary = 2131034878;
        public static int text_color_dark = 2131034899;
        public static int text_color_light = 2131034900;
        public static int white = 2131034905;
        private color() {}
    }

    public static final class dimen {
        public static int login_logo_top_margin = 2131099805;
        private dimen() {}
    }

    public static final class drawable {
        public static int empty_splash_icon = 2131165340;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_notification = 2131165362;
        public static int ic_visibility = 2131165364;
        public static int ic_visibility_off = 2131165365;
        public static int logo = 2131165367;
        public static int logo_foreground = 2131165368;
        public static int logo_foreground_wrapper = 2131165369;
        public static int logo_static = 2131165370;
        public static int logo_vector = 2131165371;
        public static int logo_wink = 2131165372;
        public static int rounded_button = 2131165445;
        public static int rounded_edittext = 2131165446;
        public static int splash_background = 2131165447;
        public static int splash_icon = 2131165448;
        public static int window_background = 2131165452;
        private drawable() {}
    }

    public static final class id {
        public static int centerContainer = 2131230827;
        public static int loginButton = 2131230972;
        public static int loginEditText = 2131230973;
        public static int logoImage = 2131230974;
        public static int passwordEditText = 2131231079;
        public static int passwordToggle = 2131231080;
        public static int swipeRefresh = 2131231166;
        public static int webView = 2131231227;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_splash_system = 2131427357;
        public static int activity_webview = 2131427358;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int default_web_client_id = 2131755077;
        public static int gcm_defaultSenderId = 2131755085;
        public static int google_api_key = 2131755086;
        public static int google_app_id = 2131755087;
        public static int google_crash_reporting_api_key = 2131755088;
        public static int google_storage_bucket = 2131755089;
        public static int project_id = 2131755260;
        private string() {}
    }

    public static final class style {
        public static int Theme_MivovoApp = 2131821105;
        public static int Theme_MivovoApp_Starting = 2131821106;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
