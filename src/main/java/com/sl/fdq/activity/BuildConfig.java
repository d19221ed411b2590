package com.sl.fdq.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sl.fdq.activity";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.2.4";
  public static final int VERSION_CODE = 74;
}
