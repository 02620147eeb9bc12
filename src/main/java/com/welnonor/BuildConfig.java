package com.welnonor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.thepilatesclass";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thepilatesclass";
  public static final int VERSION_CODE = 400012;
  public static final String VERSION_NAME = "4.0.12";
  public static final String SUBSCRIPTION_LICENSE_KEY = "YOUR_SUBSCRIPTION_LICENSE_KEY";
}
