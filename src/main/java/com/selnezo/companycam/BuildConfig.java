package com.selnezo.companycam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnezo.companycam";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 203351643;
  public static final String VERSION_NAME = "9.6.4";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean GOOGLE_PLACES_SUGGESTION_DEBUG = false;
  public static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
  public static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
}
