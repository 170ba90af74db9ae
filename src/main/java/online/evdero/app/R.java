package online.evdero.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050002;
        public static int purple_200 = 0x7f050012;
        public static int purple_500 = 0x7f050013;
        public static int purple_700 = 0x7f050014;
        public static int teal_200 = 0x7f050015;
        public static int teal_700 = 0x7f050016;
        public static int white = 0x7f050019;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_evdero_foreground = 0x7f07001c;
        public static int ic_launcher_background = 0x7f07001d;
        public static int ic_launcher_foreground = 0x7f07001e;
        public static int logo = 0x7f07001f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
    }

    public static final class style {
        private style() {}

        public static int Theme_Evdero = 0x7f0d0009;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
    }
}
