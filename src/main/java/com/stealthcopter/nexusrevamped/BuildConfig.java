package com.stealthcopter.nexusrevamped;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.stealthcopter.nexusrevamped";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeGoogle";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "2.00.16";
  public static final String MARKET = "google";
  public static final String FLAVOR_market = "google";
  public static final String FLAVOR_version = "free";
}
