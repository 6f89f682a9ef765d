package com.torrovo.ai.plugin.addons;

import com.torrovo.ai.plugin.api.NSRaiAPI;

import java.util.Map;

import org.bukkit.entity.Player;

/**
 * The core interface for all NSR-AI addons.
 * Addons must implement this interface to be loaded and managed by the core plugin.
 */
public interface Addon {

    String getName();

    String getVersion();

    /**
     * Gives the addon access to the core plugin's data and services.
     */
    void onEnable(NSRaiAPI api);

    void onDisable();

    /**
     * The returned string is the reply produced for the player's command.
     */
    String onCommand(Player player, String[] args);

    /**
     * Each map key is a command name paired with its text.
     */
    Map<String, String> getCommands();

    Map<String, String> getFeatures();
}
