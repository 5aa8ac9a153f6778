package com.tencent.tmgp.sgcs.resources;

public final class R {
    private R() {}

   
    public static final class drawable {
        public static final int cf_splash_black=0x7f060002;
        public static final int cf_splash_health_notice=0x7f060003;
        public static final int cf_splash_next=0x7f060004;
        public static final int icon=0x7f060057;

        private drawable() {}
    }
}
