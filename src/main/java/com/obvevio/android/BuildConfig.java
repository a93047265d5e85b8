package com.obvevio.android;

/**
 * Written by hand, as there is no Gradle build to generate it.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
