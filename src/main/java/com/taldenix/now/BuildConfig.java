package com.taldenix.now;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.11";
  public static final int VERSION_CODE = 11;
  public static final String BUILD_DATE = "Aug 18, 2026 \u2022 12:58:01 TRT";
  public static final String BUILD_KERNEL = "Windows 11 10.0 (amd64)";
  public static final String BUILD_HOST = "build-host.example";
  public static final String APPLICATION_ID = "com.example.now";
}
