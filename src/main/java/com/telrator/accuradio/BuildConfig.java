package com.telrator.accuradio;

/**
 * What the Gradle build would generate: the Adman site key, a placeholder here.
 */
public final class BuildConfig {
    public static final String ADMAN_KEY = "YOUR_ADMAN_KEY";
}
