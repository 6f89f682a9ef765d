package com.torrovo.ai.api;

/**
 * Lifecycle hooks for an addon; onDisable should release whatever onEnable set up.
 */
public interface AIAddon {
    void onEnable();
    void onDisable();
}
