package com.velnoza.fileproviderlib;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}
