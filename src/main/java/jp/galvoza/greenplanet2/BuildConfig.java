package jp.galvoza.greenplanet2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ne.mkb.games.gr2";
  public static final String BUILD_TYPE = "distribution";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "2.6.0";
  // Fields from build type: distribution
  public static final boolean GOOGLE_ANALYTICS_ENABLE = true;
  public static final boolean PRODUCTION_MODE = true;
  public static final boolean AD_UNIT_ID_TEST = false;
  public static final boolean REWARDED_VIDEO_AD_ENABLE = true;
  public static final boolean INTERSTITIAL_AD_ENABLE = true;
  public static final boolean BANNER_AD_ENABLE = true;
  public static final boolean GOOGLE_IAB_ENABLE = true;
  public static final boolean DEBUG_AD_STATUS_ENABLE = false;
}
