package com.welmelin.bbee;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int app_icon = 2131230839;
        public static int unity_static_splash = 2131230974;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int app_icon = 2131623936;
        public static int app_icon_bg = 2131623937;
        public static int app_icon_fg = 2131623938;
        public static int app_icon_round = 2131623939;
        public static int ic_launcher = 2131623940;
    }

    public static final class string {
        private string() { }

        public static int FreeformWindowOrientation_landscape = 2131820544;
        public static int FreeformWindowOrientation_portrait = 2131820545;
        public static int FreeformWindowSize_maximize = 2131820546;
        public static int FreeformWindowSize_phone = 2131820547;
        public static int FreeformWindowSize_tablet = 2131820548;
        public static int app_name = 2131820579;
        public static int game_view_content_description = 2131820630;
    }

    public static final class style {
        private style() { }

        public static int BaseUnityTheme = 2131886361;
        public static int UnityThemeSelector = 2131886809;
        public static int UnityThemeSelector_Translucent = 2131886810;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017154;
        public static int provider_paths = 2132017155;
    }
}
