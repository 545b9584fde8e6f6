package com.britedor.baseapplet;

/**
 * Generated build configuration constants
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solarwinds.takecontrolapplet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "takecontrol";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.02.56";
}
