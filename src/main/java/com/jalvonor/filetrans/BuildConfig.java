package com.jalvonor.filetrans;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jalvonor.filetrans";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.3";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
