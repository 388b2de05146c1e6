package com.renrovel.anytimetelemedicine;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renrovel.anytimetelemedicine";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 559;
    public static final String VERSION_NAME = "2.31.0";
}
