package com.eltetro.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int iconBackground = 2131099768;
        public static int splashscreen_background = 2131100260;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_images_icon = 2131230805;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230973;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230974;
        public static int rn_edit_text_material = 2131230989;
        public static int splashscreen = 2131230990;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131427382;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {
        }

        public static int assets_fonts_vazirmatnregular = 2131820544;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886109;
        public static int expo_runtime_version = 2131886232;
        public static int expo_splash_screen_resize_mode = 2131886233;
        public static int expo_splash_screen_status_bar_translucent = 2131886234;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951626;
        public static int ResetEditText = 2131951961;
        public static int Theme_App_SplashScreen = 2131952168;
    }
}
