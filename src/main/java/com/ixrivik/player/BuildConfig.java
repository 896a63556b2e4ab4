package com.ixrivik.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.ixrivik.player";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.7";

  public static final int VERSION_CODE = 18;
}
