package com.galmerio.embcfinder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.galmerio.embcfinder";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "releaseConfig";
    public final static int VERSION_CODE = 48;
    public final static String VERSION_NAME = "2.0.0";
}
