package com.syrevel.ikascope;

/**
 * The build's constants (Gradle would generate this class), with the probe firmware versions
 * this app knows: MainActivity.checkVersion compares the probe's versions with them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syrevel.ikascope";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "1.0";

    public static final short IKASCOPE_WIFI_VERSION_MIN = 5;
    public static final short IKASCOPE_WIFI_VERSION_MAX = 6;
    public static final short IKASCOPE_FPGA_VERSION = 4;
    public static final short IKASCOPE_BOOT_VERSION = 2;
    public static final short IKASCOPE_HARD_VERSION = 1;
}
