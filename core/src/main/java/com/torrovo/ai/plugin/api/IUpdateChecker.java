package com.torrovo.ai.plugin.api;

/**
 * Reports the current and latest versions and whether the plugin is outdated.
 */
public interface IUpdateChecker {
    void checkForUpdates();
    boolean isOutdated();
    String getLatestVersion();
    String getCurrentVersion();
}
