package com.fensabex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_call_end = 2131165298;

        public static int ic_chat = 2131165299;

        public static int ic_clock = 2131165300;

        public static int ic_close = 2131165301;

        public static int ic_lock = 2131165302;

        public static int ic_pause = 2131165303;

        public static int ic_play = 2131165304;

        public static int ic_speaker = 2131165305;

        public static int ic_stat_call = 2131165306;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}
