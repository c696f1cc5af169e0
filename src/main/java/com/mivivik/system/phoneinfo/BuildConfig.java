package com.mivivik.system.phoneinfo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivivik.system.phoneinfo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Oem";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.1";
}
