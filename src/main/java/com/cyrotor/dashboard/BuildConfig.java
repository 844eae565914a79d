package com.cyrotor.dashboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyrotor.dashboard";
    public static final String BUILD_TYPE = "standard";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "1.0.35";
    public static final boolean FULL_MEDIA = false;
}
