package mobi.valterex.salesapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.predict.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sales";
  public static final int VERSION_CODE = 2017051700;
  public static final String VERSION_NAME = "4.1.1";
  // Fields from build type: release
  public static final boolean DEBUG_ACTIVITY = false;
  public static final boolean LOGGING_BASE = true;
  public static final boolean LOGGING_DETAIL = false;
}
