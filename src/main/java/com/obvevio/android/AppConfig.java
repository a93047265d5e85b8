package com.obvevio.android;

/**
 * Build-time settings; every test switch is off.
 */
public final class AppConfig {

    public static final int API_PORT = 8443;

    /**
     * All switches are compile-time constants, so code guarded by a false one is left out of the
     * build.
     */
    public static final boolean DEBUG = false;
    public static final boolean PREFILL_TEST_PASSWORD = false;

    public static final boolean autoSearch = false;
    public static final boolean delayBackPress = false;
    public static final boolean autoCreate = false;
    public static final boolean ignoreWebsite = false;
    public static final boolean autoGenerateAndSave = false;
    public static final boolean autoSaveRandomCredential = false;

    private AppConfig() {
    }
}
