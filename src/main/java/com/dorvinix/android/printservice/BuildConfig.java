package com.dorvinix.android.printservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorvinix.android.printservice";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "jm";
  public static final int VERSION_CODE = 2016;
  public static final String VERSION_NAME = "2.0";
}
