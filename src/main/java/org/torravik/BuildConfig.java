package org.torravik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.torravik";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.2";
  public static final int VERSION_CODE = 29844372;
  public static final String GIT_COMMIT_HASH = "31173731";
  public static final String BUILD_DATE = "2026-09-29 06:12:11 UTC";
}
