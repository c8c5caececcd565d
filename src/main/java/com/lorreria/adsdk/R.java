package com.lorreria.adsdk;

/**
 * SDK内部自定义,R文件
 */
public final class R {
    private R() {
    }

    public static final class id {

        private id() {
        }

        public static final int ad_splash_main = 0x7f08004f;
        public static final int fl_content = 0x7f080134;
        public static final int xzy_progress_bar = 0x7f080610;
        public static final int xzy_title = 0x7f080611;
        public static final int xzy_tv_tag = 0x7f080612;
        public static final int xzy_webView = 0x7f080613;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_splash_xzy = 0x7f0b0025;
        public static final int ad_dialog_loading = 0x7f0b002a;
        public static final int floating_tag = 0x7f0b004a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int shape_ad_loading_dialog_bg = 0x7f07027e;
    }

    public static final class xml {
        private xml() {
        }

        public static final int bd_file_paths = 0x7f130001;
        public static final int gdt_file_path = 0x7f130005;
        public static final int pangle_file_paths = 0x7f130007;
    }
}
