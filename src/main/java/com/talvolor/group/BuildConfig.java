package com.talvolor.group;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.talvolor.group";
    public static final String BUILD_TYPE = "debug";
    public static final String BUILD_RELEASE = "2026.10.18.camera-route";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.10.28";
    public static final String BASE_URL = "https://portal.example/";
    public static final String VERSION_CHECK_URL = "https://portal.example/nd/app_version.php";
    public static final String UPDATE_URL = "https://portal.example/nd/download.php";
    public static final String NATIVE_SECRET = "ISI_SECRET_DI_SINI";
}
