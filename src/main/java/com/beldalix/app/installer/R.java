package com.beldalix.app.installer;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class id {
        public static int web = 0x7f05004b;

        private id() {
        }
    }
}
