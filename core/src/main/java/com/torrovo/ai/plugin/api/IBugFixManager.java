package com.torrovo.ai.plugin.api;

/**
 * Single setup hook for a component that needs one-off initialization.
 */
public interface IBugFixManager {
    void initialize();
}
