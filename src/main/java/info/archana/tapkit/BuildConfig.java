package info.archana.tapkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "archana.info.tapkit.admin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "admin";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-admin";
}
