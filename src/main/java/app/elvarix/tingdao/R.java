package app.elvarix.tingdao;

public final class R {
    private R() {}

    public static final class color {
        public static int cream = 0x7f020004;
        public static int icon_bg = 0x7f020005;
        private color() {}
    }

    public static final class drawable {
        public static int splash_wordmark = 0x7f040069;
        public static int home_wordmark = 0x7f040006;
        public static int cover_sunday = 0x7f040004;
        public static int cover_topic = 0x7f040005;
        public static int cover_new = 0x7f040002;
        public static int cover_old = 0x7f040003;
        public static int ic_back15 = 0x7f040007;
        public static int ic_fwd15 = 0x7f04000e;
        private drawable() {}
    }

    public static final class font {
        public static int tingdao_title_bold = 0x7f050002;
        public static int tingdao_cover_regular = 0x7f050001;
        public static int tingdao_cover_bold = 0x7f050000;
        private font() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Tingdao = 0x7f0b0019;
        public static int Theme_Tingdao_Splash = 0x7f0b001a;
        private style() {}
    }
}
