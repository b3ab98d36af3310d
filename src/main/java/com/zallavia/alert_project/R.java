package com.zallavia.alert_project;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 2131689474;
        public static final int ic_launcher_background = 2131689475;
        public static final int ic_launcher_foreground = 2131689476;
        public static final int ic_launcher_monochrome = 2131689477;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class raw {
        public static final int flip = 2131820549;
        public static final int notification_sound = 2131820554;

        private raw() {
        }
    }
}
