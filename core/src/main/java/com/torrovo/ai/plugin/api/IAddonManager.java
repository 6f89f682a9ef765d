/*
 * Lifecycle registry for IAddon instances: load, unload and reload them, and look one up by name.
 */
package com.torrovo.ai.plugin.api;

import java.util.List;

public interface IAddonManager {
    void loadAddons();
    void unloadAddons();
    void reloadAddons();
    IAddon getAddon(String name);
    void addAddon(IAddon addon);
    boolean isAddonEnabled(String name);
    List<IAddon> getAddons();
}
