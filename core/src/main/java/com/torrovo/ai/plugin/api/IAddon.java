/*
 * Contract for a pluggable extension that gets the NSRaiAPI facade on enable and answers player
 * commands with text.
 */
package com.torrovo.ai.plugin.api;

import java.util.Map;

import org.bukkit.entity.Player;

public interface IAddon {
    void onEnable(NSRaiAPI api);
    void onDisable();
    String getName();
    String getVersion();
    String onCommand(Player player, String[] args);
    Map<String, String> getCommands();
    Map<String, String> getFeatures();
}
