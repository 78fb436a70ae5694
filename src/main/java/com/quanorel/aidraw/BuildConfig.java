package com.quanorel.aidraw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quanorel.aidraw";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.32";
  public static final int VERSION_CODE = 32;
}
