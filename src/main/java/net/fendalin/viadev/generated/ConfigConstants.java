/*
 * Compile-time constants for the app: version strings, per-level logging switches, server endpoint
 * parts, identifiers and feature flags, with no state or behaviour.
 */
package net.fendalin.viadev.generated;

public final class ConfigConstants {

  public static final int CURRENT_VERSION = 1;

  public static final String KINITA_API_VERSION = "4.0";
  public static final String BUILD_VERSION = "12.xx";

  /**
   * Because these are static final boolean constants, javac can leave out code guarded by a false
   * flag.
   */
  public static final boolean LOG_ERROR = true;
  public static final boolean LOG_WARN = true;
  public static final boolean LOG_INFO = true;
  public static final boolean LOG_DEBUG = false;
  public static final boolean LOG_VERBOSE = false;

  private static final int LOG_LEVEL = 3;

  public static final String PROVIDER_AUTHORITY = "net.fendalin.viadev.android.provider";

  public static final String SENDER_GOOGLE_ID = "mobileapps@sender.example";

  public static final boolean USE_JAVASCRIPT_BACK = true;

  public static final String UWN_APP_ID = "YOUR_APP_ID";

  public static final String UWN_APP_PACKAGE = "net.fendalin.viadev";

  /**
   * Must stay consistent with the four parts below: "http" + "://" + "json-sandbox.api.example" +
   * ":" + 80 + "/kinita-server/" gives exactly this base, so changing one requires changing both.
   */
  public static final String WEB_SERVICE_URL_BASE =
      "http://json-sandbox.api.example:80/kinita-server/";
  public static final String UWN_API_HOST = "json-sandbox.api.example";
  public static final int UWN_API_PORT = 80;
  public static final String UWN_API_PATH = "/kinita-server/";
  public static final String UWN_API_PROTOCOL = "http";

  public static final boolean SHOW_NATIVE_MENU = true;

  public static final boolean USE_CUSTOM_CAMERA = false;

  public static final boolean RELOAD_HOME_ON_RESUME = false;

  /**
   * All members are static, so no instance is needed.
   */
  protected ConfigConstants() {}
}
