package com.soldelia.radioindia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldelia.radioindia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radioindia";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "4.35";
}
