package space.solderel.scribe;

// AAPT would generate this from XML under res/.
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int paper = 0x7f02000b;
        public static int ink = 0x7f020005;
        public static int muted = 0x7f020008;
        public static int accent = 0x7f020000;
        public static int live = 0x7f020007;
        public static int line = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f040000;
        public static int ic_fg = 0x7f040007;
        public static int ic_stat = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
