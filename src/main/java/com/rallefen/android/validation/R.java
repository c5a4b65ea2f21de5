package com.rallefen.android.validation;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_aoe = 2130837504;

        private drawable() {
        }
    }

    public static final class raw {
        public static int favorites_tick = 2130903040;

        private raw() {
        }
    }
}
