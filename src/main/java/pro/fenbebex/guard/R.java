package pro.fenbebex.guard;

public final class R {
    public static final class attr {}

    public static final class color {
        public static final int guard_deep_navy = 0x7f050001;
        public static final int guard_gold = 0x7f050002;
        public static final int guard_navy = 0x7f050000;
    }

    public static final class drawable {
        public static final int guard_shield = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int choose_browser = 0x7f040001;
        public static final int browser_unavailable = 0x7f040002;
        public static final int close_app = 0x7f040003;
        public static final int try_again = 0x7f040004;
    }

    public static final class style {
        public static final int GuardTheme = 0x7f060000;
    }
}
