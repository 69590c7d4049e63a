package com.cyretia.xbox360launcher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cyretia.xbox360launcher";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.6";
  public static final int VERSION_CODE = 7;
}
