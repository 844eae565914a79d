package com.cyrotor.dashboard;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_astra = 2130968598;
        public static int ic_stat_astra = 2130968605;
        public static int vehicle_evalia_2013 = 2130968619;
        public static int vehicle_placeholder = 2130968620;

        private drawable() {}
    }
}
