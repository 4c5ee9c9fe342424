package one.uplay.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099704;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131230799;
        public static int ic_launcher_foreground = 2131230810;
        public static int ic_notification = 2131230811;
        public static int icon = 2131230812;
        public static int splash_background = 2131230825;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_Starting = 2131689721;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2131820544;
        public static int file_paths = 2131820545;
    }
}
