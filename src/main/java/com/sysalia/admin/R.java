package com.sysalia.admin;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        private xml() {}
    }
}
