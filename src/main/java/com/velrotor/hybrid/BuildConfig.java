package com.velrotor.hybrid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.salzburg.readerapp.android.sn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "salzburg";
  public static final int VERSION_CODE = 14002139;
  public static final String VERSION_NAME = "15.17.2.2";
}
