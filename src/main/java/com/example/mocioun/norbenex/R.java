package com.example.mocioun.norbenex;

public final class R {

    public static final class string {

        public static final int analytics_version;
        public static final int app_name = 0x7f060045;

        public static final int dummyString = 0x7f060050;

        static { analytics_version = 0x7f060044; }
    }
}
