package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvito.ZCYingYu";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "WTK_z_zhichengyingyu";
    public static final int VERSION_CODE = 4000;
    public static final String VERSION_NAME = "4.0.0.0";
}
