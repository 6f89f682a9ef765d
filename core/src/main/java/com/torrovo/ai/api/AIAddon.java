/*
 * Contract for a pluggable addon on a Bukkit server. The enable and disable hooks default to doing
 * nothing. Each implementation must supply its identity strings, command handling, and its command
 * and feature maps.
 */
package com.torrovo.ai.api;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface AIAddon {
    default void onEnable(Plugin plugin) {}
    default void onDisable() {}

    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    String getAlias();
    String onCommand(Player player, String[] args);
    Map<String, String> getCommands();
    Map<String, String> getFeatures();

    /**
     * The default returns null rather than an empty list, so callers must handle a null result.
     */
    default List<String> onTabComplete(Player player, String[] args) {
        return null;
    }
}
