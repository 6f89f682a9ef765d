/*
 * Declares an older, deprecated addon contract with enable and disable hooks, identity strings, a
 * command handler returning text, and command and feature maps.
 */
package com.torrovo.ai.plugin.addons;

import com.torrovo.ai.api.NSRaiAPI;

import java.util.Map;

import org.bukkit.entity.Player;

@Deprecated
public interface Addon {
    void onEnable(NSRaiAPI api);
    
    void onDisable();
    
    String getName();
    String getVersion();
    
    String onCommand(Player sender, String[] args);
    
    Map<String, String> getCommands();
    
    Map<String, String> getFeatures();
}
