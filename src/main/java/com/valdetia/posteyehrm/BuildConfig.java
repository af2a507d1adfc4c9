package com.valdetia.posteyehrm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valdetia.posteyehrm";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "3.2.5.1";
  // Field from default config.
  public static final int VERSION_CODE = 29;
  // Field from default config.
  public static final String API_URL = "http://localhost:8080/";
}
