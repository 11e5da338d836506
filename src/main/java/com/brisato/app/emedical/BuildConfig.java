package com.brisato.app.emedical;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brisato.medinfo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "emedprod";
  public static final int VERSION_CODE = 1582205412;
  public static final String VERSION_NAME = "4.1";
  public static final String URL = "https://app-instance.example";
  public static final String RESOURCE = "1569221452000";
  public static final String CONFIG = "MEDINFO_MobileApp_Config";
  public static final String VERSION_BUILD = "3";
  public static final String BUILD = "3";
  public static final String BUILD_TIME = "2020-02-20 13:30:13.093";
  public static final String GIT_SHA = "";
}
