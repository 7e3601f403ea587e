package com.quaberio.ebsfm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quaberio.panoramafm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "panorama";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.2";
  public static final String AUDIO_STREAM_ACTION = "panorama.AUDIO_STREAM";
  public static final String AUDIO_VOLUME_ACTION = "panorama.AUDIO_VOLUME_ACTION";
  public static final int DEFAULT_THEME = 5;
  public static final String METADATA_ACTION = "panorama.METADATA";
  public static final boolean SPLASH_BG = false;
  public static final String SPLASH_BG_COLOR = "#3d3838";
  public static final String STOP_ACTION = "panorama.STOP_ACTION";
}
