package com.fenvitra.chessuniverse;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenvitra.chessuniverse";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.20.0";
  public static final int VERSION_CODE = 1032;
  public static final boolean DEBUG = false;
}
