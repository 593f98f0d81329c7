package com.alsavan.lab;

public final class R {
    private R() {}

    public static final class id {
        public static int switchEnable = 2131034176;
        public static int tvSummary    = 2131034196;
        public static int tvState      = 2131034194;
        public static int tvStats      = 2131034195;
        public static int btnVpnPerm   = 2131034155;
        public static int btnNotifyPerm = 2131034152;
        public static int btnOverlay   = 2131034153;
        public static int btnOverlayPerm = 2131034154;
        public static int sliderContainer = 2131034175;
        public static int presetRow    = 2131034172;
        public static int extraContainer = 2131034159;
        private id() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        private layout() {}
    }

    public static final class style {
        public static int Theme_AlsaVanLab = 2131361797;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_alsavan = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
        private mipmap() {}
    }
}
