package com.garvenor.android.vlcrstreamer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.garvenor.android.vlcrstreamer";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 25790;
  public static final String VERSION_NAME = "2.56 (3790)";
  // Fields from product flavor: free
  public static final String AppStore = "GooglePlay";
  public static final String KeyAppName = "vlcstream-android-free";
  public static final boolean PAID = false;
}
