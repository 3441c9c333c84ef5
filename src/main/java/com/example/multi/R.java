package com.example.multi;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131099758;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131034186;

        public static final int activity_vertical_margin = 2131034187;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131427359;
    }

    public static final class menu {
        public static final int main = 2131361792;

        private menu() {}
    }

    public static final class layout {
        public static final int activity_main = 2131296283;

        public static final int updiglog = 2131296374;

        private layout() {}
    }

    public static final class id {
        private id() {}

        public static final int ed_path = 2131165240;

        public static final int pb = 2131165418;

        public static final int tv_info = 2131165589;

        public static final int tv_info_size = 2131165590;
    }
}
