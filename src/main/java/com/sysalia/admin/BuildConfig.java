package com.sysalia.admin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sysalia.admin";
    public static final String BUILD_TYPE = "release";
    public static final String API_URL = "https://manage.admin-portal.example";
    public static final String VERSION_NAME = "0.1.0-local-live";
    public static final int VERSION_CODE = 1;
    public static final boolean IS_LIVE = true;
}
