package com.garvavo.gpskeepalive;

/** Generated at compile time — do not edit. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garvavo.gpskeepalive.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.4.2-debug";
    public static final int VERSION_CODE = 17;
    public static final String DEFAULT_SOURCE = "android_fused";
}
