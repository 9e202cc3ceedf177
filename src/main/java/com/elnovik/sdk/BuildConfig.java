package com.elnovik.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnovik.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean THROW_BEARER_TOKEN_EXCEPTION = true;
  public static final String API = "https://api.sdk.example/";
  public static final String MOBILE = "https://mobile.sdk.example/";
  public static final String LOG_TAG = "ICM:LOG";
  public static final boolean MOVE_FROM_DISCONNECTED_TO_ADVERTISEMENT_WHEN_START_BRUSHING = true;
  public static final boolean MOVE_FROM_GATT_TO_ADVERTISEMENT_WHEN_START_BRUSHING = true;
  public static final boolean ORAL_B = true;
  public static final int SESSIONS_TO_SYNC_FOR_V001 = 20;
  public static final int SESSIONS_TO_SYNC_FOR_V002 = 30;
  public static final boolean USE_GMT_TIMEZONE = false;
  public static final long WAIT_FOR_ADVERTISEMENT_TIME = 3000L;
}
