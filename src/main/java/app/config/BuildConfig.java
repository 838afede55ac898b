package app.config;

@SuppressWarnings("ConstantConditions")
public final class BuildConfig {
    public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.cyvaza.pixcheese";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 355;
  public static final String VERSION_NAME = "3.7.7";
  public static final int SCHEMA_VERSION = 1;
  public static final boolean ENABLE_LOGGING = false;
}
