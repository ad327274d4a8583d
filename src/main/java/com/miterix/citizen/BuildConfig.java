package com.miterix.citizen;

/**
 * Compile-time constants.
 *
 * {@link #API_BASE_URL} is where the wildfire backend lives.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.miterix.citizen";
  public static final int VERSION_CODE = 216;
  public static final String API_BASE_URL = "https://service.example/";
  public static final String VERSION_NAME = "2.1.5";
}
