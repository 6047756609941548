package com.talvario.drivewell;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.veltavo.insure.drivingapp";
  public static final String BUILD_TYPE = "prodRelease";
  public static final String FLAVOR = "di2";
  public static final int VERSION_CODE = 497;
  public static final String VERSION_NAME = "di2-v4.2.1.11-prod";
  public static final String PACKAGE_ROOT = "";
  public static final boolean BETA = false;
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_STRICTMODE = false;
}
