package com.dallelor.smartwear;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dallelor.smartwear";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pamuQuiet";
  // Field from product flavor: pamuQuiet
  public static final boolean isTest = false;
  // Field from product flavor: pamuQuiet
  public static final boolean isGoogle = false;
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.13";
}
