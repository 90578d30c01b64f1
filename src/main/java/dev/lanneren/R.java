package dev.lanneren;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_primary = 0x7f010002;
        public static int app_surface = 0x7f010003;
        public static int app_on_surface = 0x7f010001;
        public static int app_background = 0x7f010000;
        public static int ic_launcher_background = 0x7f010004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040002;
        public static int a11y_label = 0x7f040001;
        public static int a11y_description = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020001;
        public static int dialog_background = 0x7f020000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050001;
        public static int AppDialog = 0x7f050000;
        public static int TriggerTheme = 0x7f050002;
    }

    public static final class xml {
        private xml() {}
        public static int nfc_tech_filter = 0x7f060001;
        public static int accessibility_config = 0x7f060000;
    }
}
